package com.belrania.radar.ui

/**
 * 二级页面路由：NONE 为主页，其余值对应各子页面。
 */
enum class SubPage { NONE, ABOUT }
