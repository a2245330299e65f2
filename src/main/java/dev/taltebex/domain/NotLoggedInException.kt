package dev.taltebex.domain

/** 需要登录后才能操作。 */
class NotLoggedInException(message: String = "未登录") : Exception(message)
