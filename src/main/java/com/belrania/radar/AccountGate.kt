package com.belrania.radar

/**
 * 账号门控结果：拦截文案 [deny]（可空）与软提示文案 [soft]（默认为空串）。
 */
class AccountGate(
    val deny: String?,
    val soft: String = "",
)
