package com.velvetro.acframework.json

/**
 * Skip this field or method in JSON conversion
 *
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonIgnore
