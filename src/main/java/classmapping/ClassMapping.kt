/*
 * Gives a Kotlin class a Java counterpart that is never a primitive type token, and turns a Java
 * Class back into a KClass.
 */
package classmapping

import kotlin.reflect.KClass

/**
 * Returns the appropriate wrapper type in case the original class is primitive.
 */
@Suppress("UNCHECKED_CAST")
public val <T : Any> KClass<T>.javaObjectType: Class<T>
    get() = (java as Class<T>).let { javaClass ->
        when {
            // Each branch compares by identity with a primitive's TYPE token. For example,
            // Int::class gives int here, which becomes Integer, while String falls through
            // unchanged.
            javaClass === java.lang.Double.TYPE -> java.lang.Double::class.java
            javaClass === java.lang.Integer.TYPE -> java.lang.Integer::class.java
            javaClass === java.lang.Boolean.TYPE -> java.lang.Boolean::class.java
            javaClass === java.lang.Byte.TYPE -> java.lang.Byte::class.java
            javaClass === java.lang.Character.TYPE -> java.lang.Character::class.java
            javaClass === java.lang.Long.TYPE -> java.lang.Long::class.java
            // Even the void token is swapped for its wrapper, Void.
            javaClass === java.lang.Void.TYPE -> java.lang.Void::class.java
            javaClass === java.lang.Float.TYPE -> java.lang.Float::class.java
            javaClass === java.lang.Short.TYPE -> java.lang.Short::class.java
            else -> javaClass
        }
    }

public fun <T : Any> Class<T>.toKClass(): KClass<T> {
    return this.kotlin
}
