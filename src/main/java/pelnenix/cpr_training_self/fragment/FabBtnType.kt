/*
 * Lists the FAB button kinds, each carrying the text that FabAttr uses for its label and
 * first-letter mark.
 */
package pelnenix.cpr_training_self.fragment

/**
 * Fab button types and their labels
 */
enum class FabBtnType(val str:String) {
    Scan        ("Scan"),
    Connect     ("Connect"),
    Wait        ("Wait"),
    Disconnect  ("Disconnect"),
    Ready       ("Ready"),
    Practice    ("Practice"),
    StartEv     ("Evaluation"),
    EndEv       ("Quit Evaluation")
}
