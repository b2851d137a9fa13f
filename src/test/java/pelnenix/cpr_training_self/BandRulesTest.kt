/*
 * JVM tests, run under Robolectric for the application context, of the calculations the band
 * screens rely on. They cover which depth peaks CPR_RawData counts and accepts, and how its angles
 * are folded and averaged into sections. They also cover its rate and end-of-evaluation check, the
 * score weights, and how CPR_Band fills its send buffer.
 */
package pelnenix.cpr_training_self

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pelnenix.cpr_training_self.ble.CPR_Band
import pelnenix.cpr_training_self.data.CPR_RawData
import pelnenix.cpr_training_self.data.ScoreInfo
import pelnenix.cpr_training_self.model.ETUser
import pelnenix.cpr_training_self.utils.Setting
import pelnenix.start.Host

/** The rules the band's jobs rest on: depth and angle parsing, rate, score and the send buffer. */
@RunWith(RobolectricTestRunner::class)
class BandRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Host.start()
    }

    @Test
    fun peaksFromTwoCentimetresCountAndThoseInTheRangeAreProper() {
        val raw = CPR_RawData(app)
        assertNull(raw.appendPeak(1000, 1.9f))
        assertEquals(5f, raw.appendPeak(1010, 5f))
        assertEquals(6.5f, raw.appendPeak(1020, 6.5f))
        assertEquals(4.5f, raw.appendPeak(1030, 4.5f))
        // 1.9 cm was dropped, so three peaks count; 5 and 4.5 are proper and 6.5 is not, so 4.5
        // sits inside the range.
        assertEquals(listOf(3, 2), listOf(raw.totalCount, raw.properCount))
        // Once endTime is 1040, a peak at 1050 is refused and the count stays at 3.
        raw.endTime = 1040
        assertNull(raw.appendPeak(1050, 5f))
        assertEquals(3, raw.totalCount)
    }

    @Test
    fun anglesFoldSmoothAndReportOnlyASectionChange() {
        val raw = CPR_RawData(app)
        // 120 folds to -30, still inside -30..30, so the first sample reports section 0
        assertEquals(CPR_RawData.AngleAndSection(-30, 0), raw.appendSmoothingAngle(0, 120))
        // No section change is reported: the running averages (-30+20)/2 = -5 and (-30+20+80)/3 ≈
        // 23 stay inside -30..30.
        assertNull(raw.appendSmoothingAngle(10, 20))
        assertNull(raw.appendSmoothingAngle(20, 80))
        // the running average (-30 + 20 + 80 + 89) / 4 leaves the upright section
        assertEquals(CPR_RawData.AngleAndSection(39, 1), raw.appendSmoothingAngle(30, 89))
        // 170 folds to -80 and brings the average back to 15
        assertEquals(CPR_RawData.AngleAndSection(15, 0), raw.appendSmoothingAngle(40, 170))
    }

    @Test
    fun rateAveragesOverTheSessionDropsAfterAPauseAndEndsTheEvaluation() {
        val setting = Setting.getSharedSetting(app)
        val raw = CPR_RawData(app)
        val now = System.currentTimeMillis()
        raw.startTime = now - 10_000
        // 20 peaks in the 10 s since startTime give 20 × 6 = 120 per minute.
        repeat(20) { raw.appendPeak(now - 9_500 + it * 475L, 5f) }
        assertFalse(raw.bpmAtTime(app))
        assertEquals(120f, raw.currentBPM, 2f)
        // Moving the last peak to 2 s ago makes a pause, after which the current rate reads 0.
        raw.peakTimes[raw.peakTimes.size - 1] = System.currentTimeMillis() - 2000
        raw.bpmAtTime(app)
        assertEquals(0f, raw.currentBPM)
        // A 9 s duration is shorter than the 10 s already run, so the check now reports the end.
        setting.ex_duration = 9_000
        assertTrue(raw.bpmAtTime(app))
    }

    @Test
    fun scoreWeighsCountDepthRateAndAngle() {
        val raw = CPR_RawData(app)
        // Depths 5, 5.5, 7 and 5.25 average 22.75 / 4 = 5.6875; only 7 falls outside the range,
        // which matches ratio_count 0.75.
        for ((i, depth) in listOf(5f, 5.5f, 7f, 5.25f).withIndex()) raw.appendPeak(i * 500L, depth)
        // A zero rate sample next to a 110 one still gives ratio_bpm 1.
        raw.bpms[0] = 110f
        raw.bpms[1] = 0f
        raw.calculateScore(app, ETUser())
        val score = raw.scores!!
        assertEquals(0.75f, score.ratio_count)
        assertEquals(5.6875f, score.aver_depth)
        // the middle of the default range 4.5..6 is 5.25
        assertEquals((5.25f - 0.4375f) / 5.25f, score.ratio_depth, 1e-4f)
        assertEquals(1f, score.ratio_bpm)
        assertEquals(75, score.measured_ex_score)
        assertNull(score.uName)
        // For getScore(7, 9), 7/9 ≈ 0.778 gives 77, so the result is truncated; 0 of 0 yields 0
        // instead of failing.
        assertEquals(77, ScoreInfo(null).getScore(7, 9))
        assertEquals(0, ScoreInfo(null).getScore(0, 0))
    }

    @Test
    fun theSendBufferPadsANameAndKeepsAPendingRange() {
        val band = CPR_Band("A4:C1:38:0B:A2:01", "CPR-BAND")
        band.setSendBuf("CPR-1")
        // A name is buffered as its character codes, space padded to 18.
        assertEquals("CPR-1".padEnd(18).map { it.code }, band.sendBuf)
        assertEquals("CPR-1", band.nameChanged(app))
        // Falls back to the band's own name when no local band is loaded.
        assertEquals("CPR-1", CPR_Band.loadLocalBand(app)?.name ?: band.name)
        band.sendBuf = null
        band.setSenduf(45, 60)
        band.setSenduf(50, 65)
        // The second range is not taken while one is pending; 45 and 60 are the 4.5..6 cm range in
        // millimetres.
        assertEquals(listOf(45, 60), band.sendBuf)
    }
}
