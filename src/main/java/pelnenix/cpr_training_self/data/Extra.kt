/*
 * Five constants, each carrying a fixed string key from ex_0 to ex_4.
 */
package pelnenix.cpr_training_self.data

enum class Extra(val str: String){
        ext0("ex_0"),
        ext1("ex_1"),
        ext2("ex_2"),
        ext3("ex_3"),
        ext4("ex_4");
}
