/*
 * Numbers the app's five pages, from home at 0 to setting at 4.
 */
package pelnenix.cpr_training_self.fragment

enum class PageInfo(val v:Int) {
    home(0),
    perform(1),
    trainer(2),
    record(3),
    setting(4)
}
