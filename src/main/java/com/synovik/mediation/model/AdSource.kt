package com.synovik.mediation.model

/** Marks a String that names an ad source ("admob", "a4g", "applovin"). */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class AdSource
