/*
 * Stand-in for androidx.datastore:datastore-preferences' Android delegate, which no registry here
 * serves. It hands on to the real PreferenceDataStoreFactory from datastore-preferences-core and
 * keeps the file under filesDir/datastore/<name>.preferences_pb, as the Android library does.
 */
package androidx.datastore.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** One DataStore per file: DataStore allows only one active instance for a file in a process. */
private val stores = ConcurrentHashMap<String, DataStore<Preferences>>()

fun preferencesDataStore(name: String): ReadOnlyProperty<Context, DataStore<Preferences>> =
    ReadOnlyProperty { thisRef: Context, _: KProperty<*> ->
        val file = File(thisRef.applicationContext.filesDir, "datastore/$name.preferences_pb")
        stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
    }
