/*
 * Transmit power levels. todB maps each level to a fixed decibel value, from -18 at LEV_0 to 5 at
 * LEV_7, so it never returns null here.
 */
package pelnenix.cpr_training_self.ble

enum class TXLevel(v: Int) : dBable
{
    LEV_0(0),
    LEV_1(1),
    LEV_2(2),
    LEV_3(3),
    LEV_4(3),
    LEV_5(3),
    LEV_6(3),
    LEV_7(3) ;

    override fun todB(): Double? = when(this) {
        TXLevel.LEV_0 -> -18.0
        TXLevel.LEV_1 -> -15.0
        TXLevel.LEV_2 -> -12.0
        TXLevel.LEV_3 ->  -9.0
        TXLevel.LEV_4 ->  -6.0
        TXLevel.LEV_5 ->  -2.0
        TXLevel.LEV_6 ->   0.0
        TXLevel.LEV_7 ->   5.0
    }
}
