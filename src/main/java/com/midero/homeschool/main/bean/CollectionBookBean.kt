package com.midero.homeschool.main.bean

/**
 * A favourite product of the user (data.products[] of the collection list); shown like any
 * other product.
 */
class CollectionBookBean : OnlineBookBean()
