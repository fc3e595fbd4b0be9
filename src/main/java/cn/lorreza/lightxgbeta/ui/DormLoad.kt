package cn.lorreza.lightxgbeta.ui

import cn.lorreza.lightxgbeta.data.ElectricityApi
import cn.lorreza.lightxgbeta.domain.RoomChoice

/** Loads the dorm room choices for the given directory type and key. */
suspend fun loadDormRooms(type: String, key: String): List<RoomChoice> = ElectricityApi.directory(type, key)
