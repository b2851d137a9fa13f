package pelnenix.cpr_training_self.utils

import android.util.Log

/**
 * @print logs with a tag at the given level (d, e, i, v, w);
 *  output happens only when isDebugging is set.*/

class Print {
    companion object {
        /**
         * Constant false, so every level is silent until this is set to true.
         */
        private const val isDebugging = false
        private fun print(lv: PrintLevel, tag: String, mes: String) {
            if (isDebugging) {
                when(lv) {
                    PrintLevel.d -> Log.d(tag, mes)
                    PrintLevel.e -> Log.e(tag, mes)
                    PrintLevel.i -> Log.i(tag, mes)
                    PrintLevel.v -> Log.v(tag, mes)
                    PrintLevel.w -> Log.w(tag, mes)
                }
            }
        }

        /**
         * Each wrapper forwards to print with the level that has the same name.
         */
        fun e(TAG: String, mes: String) = Print.print(PrintLevel.e, TAG, mes)
        fun d(TAG: String, mes: String) = Print.print(PrintLevel.d, TAG, mes)
        fun i(TAG: String, mes: String) = Print.print(PrintLevel.i, TAG, mes)
        fun v(TAG: String, mes: String) = Print.print(PrintLevel.v, TAG, mes)
        fun w(TAG: String, mes: String)= Print.print(PrintLevel.w, TAG, mes)
    }
}
