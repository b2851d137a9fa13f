package pelnenix.cpr_training_self.activity

import pelnenix.cpr_training_self.fragment.PerformanceFragment
import pelnenix.cpr_training_self.fragment.RecordFragment

/**
 * Shared file-level references, null until assigned.
 */
var performFrag : PerformanceFragment? = null
var rcdFrag : RecordFragment? = null
