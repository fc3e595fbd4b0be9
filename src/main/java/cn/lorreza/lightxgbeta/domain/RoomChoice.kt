package cn.lorreza.lightxgbeta.domain

data class RoomChoice(val id: String, val name: String)
