package pelnenix.cpr_training_self.fragment

import pelnenix.credo_edu.model.Channel
import pelnenix.credo_edu.model.Trainer

/**
 * Holds a channel and trainer pair
 */
data class ChannelPacket(val channel: Channel?, val trainer: Trainer?)
