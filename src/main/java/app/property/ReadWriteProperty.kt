/*
 * Get-and-set contract for a property's value, implemented by ObservableProperty.
 */
package app.property

import kotlin.reflect.KProperty

interface ReadWriteProperty<T, V> {
    fun getValue(thisRef: T, property: KProperty<*>): V
    fun setValue(thisRef: T, property: KProperty<*>, value: V)
}
