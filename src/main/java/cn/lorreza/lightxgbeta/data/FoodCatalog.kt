/*
 * Reads the bundled food catalog asset once and caches the parsed providers for the life of the
 * process. Readers check the volatile cache without locking, and only the first load parses under
 * the lock.
 */
package cn.lorreza.lightxgbeta.data

import android.content.Context

import cn.lorreza.lightxgbeta.domain.FoodDish
import cn.lorreza.lightxgbeta.domain.FoodProvider

import org.json.JSONObject

object FoodCatalog {
    @Volatile private var cached: List<FoodProvider>? = null

    fun load(context: Context): List<FoodProvider> {
        // The fast path returns the cached list without taking the lock.
        cached?.let { return it }
        synchronized(this) {
            // Checked again under the lock so that threads racing past the first check don't parse
            // the asset twice.
            cached?.let { return it }
            val loaded = context.assets.open("food/catalog.json").bufferedReader().use { reader ->
                val root = JSONObject(reader.readText())
                root.getJSONArray("providers").objects().map { provider ->
                    val ratings = provider.getJSONArray("ratings")
                    FoodProvider(
                        id = provider.getString("id"), name = provider.getString("name"),
                        locations = provider.strings("locations"), types = provider.strings("types").toSet(),
                        ratings = List(ratings.length()) { index ->
                            if (ratings.isNull(index)) null else ratings.getDouble(index).takeIf { it in 0.0..5.0 }
                        },
                        price = provider.number("price"), breakfastPrice = provider.number("breakfastPrice"),
                        tastes = provider.strings("tastes").toSet(), tags = provider.strings("tags").toSet(),
                        breakfast = provider.getBoolean("breakfast"),
                        dishes = provider.getJSONArray("dishes").objects().map { dish -> FoodDish(
                            id = dish.getString("id"), name = dish.getString("name"), type = dish.getString("type"),
                            meals = dish.strings("meals").toSet(), tastes = dish.strings("tastes").toSet(),
                            breakfastInferred = dish.optBoolean("breakfastInferred"),
                        ) },
                    )
                }
            }
            // If parsing throws, the cache stays null, so the next call tries the load again.
            cached = loaded
            return loaded
        }
    }
}
