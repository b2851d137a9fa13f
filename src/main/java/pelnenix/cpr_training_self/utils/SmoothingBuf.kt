package pelnenix.cpr_training_self.utils

data class SmoothingBuf(private val BUF_SIZE : Int = 8) {

    private var items : MutableList<Double> = ArrayList()

    // Averages the buffered values, then drops the oldest ones to stay below BUF_SIZE
    fun apply(d : Number) : Double {
        items.add(d.toDouble())

        // The average includes the new value. About BUF_SIZE - 1 values are kept, so each average
        // covers up to BUF_SIZE values.
        val smooth : Double = items.reduce { acc, v -> acc + v } / items.size

        while (items.size >= BUF_SIZE) {
            items.removeAt(0)
        }
        return smooth
    }

    fun clear() {
        items.clear()
    }

}
