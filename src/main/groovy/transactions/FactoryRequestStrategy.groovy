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
    List<String> STRATEGY_TYPES = [PriceRequestStrategy.STRATEGY_TYPE,
                                   PrefixGroupRequestStrategy.STRATEGY_TYPE,
                                   ConfigurationStrategy.STRATEGY_TYPE,
                                   EngineCommandStrategy.STRATEGY_TYPE,
                                   CyteNexRequestStrategy.STRATEGY_TYPE]

    RequestStrategy create (String type) {
        log.fine("-->FactoryRequestStrategy.create : type ${type}")
        // Each case compares its string tag by equality, so a null or unlisted type matches no
        // case and falls through to the warning.
        switch (type) {
            case PriceRequestStrategy.STRATEGY_TYPE:
                return PriceRequestStrategy.getInstance()
            case PrefixGroupRequestStrategy.STRATEGY_TYPE:
                return PrefixGroupRequestStrategy.getInstance()
            case ConfigurationStrategy.STRATEGY_TYPE:
                return ConfigurationStrategy.getInstance()
            case EngineCommandStrategy.STRATEGY_TYPE:
                return EngineCommandStrategy.getInstance()
            case CyteNexRequestStrategy.STRATEGY_TYPE:
                return CyteNexRequestStrategy.getInstance()
        }
        log.warning("Cannot recognize the obtained type, value: " + (type ?: "n/a"))
        return null
    }
}
