package app.events

import kotlin.random.Random

/**
 * Holds the random source.
 */
class RandomSource {
    /**
     * Random.Default is a shared, unseeded generator, so output is not reproducible.
     */
    val random: Random = Random.Default
}
