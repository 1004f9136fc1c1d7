/*
 * Immutable record for one listed entry and its download and rating figures.
 */
package ai.theme.launcher

data class Model(
    val name: String,
    val packageName: String,
    val urlThumb: String,
    val time: Long,
    val downloads:Int,
    val rating:Float
)
