/*
 * Checks that white-listing benefit key 12___ drops the limit statuses of benefit 12 (12_S1_- and
 * 12_-_C1) and its limits entry, while 120_S1_- of another benefit stays.
 */
package transactions

import cache.CacheDataManager

import org.junit.Test

class ProcessorAsyncBlackListTest {

    @Test
    void whiteListedBenefitDropsAllItsLimitStatusesAndNoOtherBenefits() {
        ['12_S1_-', '12_-_C1', '120_S1_-'].each { CacheDataManager.limitsStatus.put(it, [:]) }
        CacheDataManager.limits.put('12___', true)
        new ProcessorAsyncBlackList().processResult([whiteList: ['12___']])
        assert CacheDataManager.limitsStatus.keySet() == ['120_S1_-'] as Set
        assert !CacheDataManager.limits.containsKey('12___')
    }
}
