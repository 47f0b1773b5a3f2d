/*
 * Maps a console reply type string to the singleton strategy that handles it, covering prices,
 * prefix groups, configuration, engine commands and promotion exclusion dates. An unknown type
 * logs a warning and yields null, and ConsoleRequestProcessor then leaves its exchange loop.
 */
package transactions

import cache.ConfigurationStrategy
import cache.EngineCommandStrategy

import groovy.util.logging.Log

import prefixGroup.PrefixGroupRequestStrategy

import prices.PriceRequestStrategy

import cyteNex.CyteNexRequestStrategy

@Singleton
@Log
class FactoryRequestStrategy {

    /**
     * Holds the five type tags that create recognizes, in the same order as its cases.
     */
    List<String> STRATEGY_TYPES = [PriceRequestStrategy.getSTRATEGY_TYPE(),
                                   PrefixGroupRequestStrategy.getSTRATEGY_TYPE(),
                                   ConfigurationStrategy.getSTRATEGY_TYPE(),
                                   EngineCommandStrategy.getSTRATEGY_TYPE(),
                                   CyteNexRequestStrategy.getSTRATEGY_TYPE()]

    RequestStrategy create (String type) {
        log.fine("-->FactoryRequestStrategy.create : type ${type}")
        // Each case compares its string tag by equality, so a null or unlisted type matches no
        // case and falls through to the warning.
        switch (type) {
            case PriceRequestStrategy.getSTRATEGY_TYPE():
                return PriceRequestStrategy.getInstance()
            case PrefixGroupRequestStrategy.getSTRATEGY_TYPE():
                return PrefixGroupRequestStrategy.getInstance()
            case ConfigurationStrategy.getSTRATEGY_TYPE():
                return ConfigurationStrategy.getInstance()
            case EngineCommandStrategy.getSTRATEGY_TYPE():
                return EngineCommandStrategy.getInstance()
            case CyteNexRequestStrategy.getSTRATEGY_TYPE():
                return CyteNexRequestStrategy.getInstance()
        }
        log.warning("Cannot recognize the obtained type, value: " + (type ?: "n/a"))
        return null
    }
}
