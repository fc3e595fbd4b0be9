package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.LearningTodo

data class LearningResult(val items: List<LearningTodo>, val covered: Set<String>, val warnings: List<String>)
