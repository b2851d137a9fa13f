package pelnenix.cpr_training_self.activity

import pelnenix.cpr_training_self.fragment.PageInfo

/**
 * Implementers must supply chilScrolled; movePage is optional.
 */
interface ChildFragToMainProtocol {
    fun chilScrolled(position: Int, dy: Float)
    /**
     * Requests a move to another page; does nothing by default.
     * @param to The page to move to
     */
    fun movePage(to: PageInfo) {}
}
