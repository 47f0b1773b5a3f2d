package helpers

import org.junit.Test

class DateHelperTest {

    /** Every second week from Monday 1 January 2024: days 0 to 6 and 14 to 20 of the period match. */
    @Test
    void weekFrequencyCountsWholeWeeksFromTheStartDay() {
        Date start = DateHelper.string2Date('01/01/2024')
        assert [0, 2, 6, 7, 8, 13, 14, 20, 21].collect { DateHelper.weekFrecuencyInRange(start + it, '01/01/2024', 2) } ==
                [true, true, true, false, false, false, true, true, false]
    }
}
