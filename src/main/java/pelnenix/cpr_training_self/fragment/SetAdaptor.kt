/*
 * Builds and runs the rows of a settings screen as a RecyclerView adapter: account rows, training
 * preferences (depth range, rate, duration), notification toggles, contact and open-source rows. A
 * BehaviorSubject holding the current user drives the row list: each emission clears and rebuilds
 * `items`, then redraws the whole list. Binding fills a picture row, blank spacers or common
 * key/value rows, and each common row's tag holds its position so the shared click listener can
 * find its item. Clicks open activities, confirmation dialogs, option pickers or asynchronous
 * notification toggles, and each then updates a single row or pushes a new user value to rebuild
 * the list.
 */
package pelnenix.cpr_training_self.fragment

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.bigkoo.pickerview.OptionsPickerView

import pelnenix.cpr_training_self.R
import pelnenix.cpr_training_self.activity.AuthSignInActivity
import pelnenix.cpr_training_self.activity.AuthVerifActivity
import pelnenix.cpr_training_self.activity.OpenSourceActivity
import pelnenix.cpr_training_self.activity.SetInputActivity
import pelnenix.cpr_training_self.api.ResAsyncCallback
import pelnenix.cpr_training_self.data.Bus
import pelnenix.cpr_training_self.model.ETUser
import pelnenix.cpr_training_self.utils.Print
import pelnenix.cpr_training_self.utils.ResourceProvider
import pelnenix.cpr_training_self.utils.Setting
import pelnenix.cpr_training_self.utils.Utz
import pelnenix.cpr_training_self.view.DropView
import pelnenix.cpr_training_self.view.ItemSelectedCallback
import pelnenix.credo_edu.model.NotAllowingkey
import pelnenix.credo_edu.model.NotStt

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

/**
 * Needs an Activity because clicks start activities with it, including one for a result, and all
 * labels are read from its resources.
 */
class SetAdaptor(private val activity: Activity): RecyclerView.Adapter<SetViewHolder>() {
    private val setting = Setting.getSharedSetting(activity)
    private val bus = Bus.getSharedBus(activity)
    private var items = mutableListOf<SetItem>()
    private val resourseProvider = ResourceProvider(activity)
    /**
     * Holds the user subscription made in init; it is public so the owner can dispose it, and it
     * is created on first access.
     */
    val disposable : CompositeDisposable by lazy {CompositeDisposable()}
    /**
     * Starts with bus.user, so subscribing in init delivers that value at once and the first row
     * list is built during construction. Pushing a new user with onNext rebuilds the list.
     */
    var userObservable = BehaviorSubject.createDefault<ETUser>(bus.user)

    init {
        val disposable1 = userObservable.subscribe { t ->
            Print.e("SETITEM_ADAPTOR","user changed to: $t")
            // The list is rebuilt from scratch on every emission, so a signed-in user gets 16 rows
            // and a signed-out user gets 11, blanks included.
            items.clear()
            items.add(SetItem(SetItemType.PictureInfo))
            // Row content reads the subject's current value, which is the value just emitted; the
            // lambda parameter is only logged.
            if (userObservable.value!!.isIn()) {
                items.add(SetItem(SetItemType.Mail,
                        activity.getString(R.string.email),
                        userObservable.value!!.mail!!,
                        if (userObservable.value!!.isVerified) R.mipmap.ch else R.mipmap.closeb))
                items.add(SetItem(SetItemType.Logout,
                        activity.getString(R.string.sout)))
                items.add(SetItem(SetItemType.Delete,
                        activity.getString(R.string.resing)))
            } else {
                items.add(SetItem(SetItemType.Logout,
                        activity.getString(R.string.cl_sinin)))
            }

            // Blank rows are spacers that bind with no data and take no clicks.
            items.add(SetItem(SetItemType.Blank))
            items.add(SetItem(SetItemType.DepthRange,
                    activity.getString(R.string.dep_ran),
                    setting.rangeString))
            items.add(SetItem(SetItemType.Bpm,
                    activity.getString(R.string.pre_dpt),
                    "${setting.bpmRef.toInt()}${activity.getString(R.string.p_per_m)}"))
            items.add(SetItem(SetItemType.Duration,
                    activity.getString(R.string.ev_dur),
                    setting.durationString))
            items.add(SetItem(SetItemType.Blank))
            if (userObservable.value!!.isIn()) {
                // A key missing from the map, or no NotStt instance at all, shows the toggle as
                // on.
                val mes = NotStt.instance?.allowingMap?.get(NotAllowingkey.inviteMess.key) ?: true
                val ses = NotStt.instance?.allowingMap?.get(NotAllowingkey.timeToPractice.key) ?: true
                items.add(SetItem(SetItemType.sessionCreateAlert,
                        NotAllowingkey.inviteMess.readable(activity),
                        if (mes) activity.getString(R.string.on) else activity.getString(R.string.off)
                        ))
                items.add(SetItem(SetItemType.sessionStartAlert,
                        NotAllowingkey.timeToPractice.readable(activity),
                        if (ses) activity.getString(R.string.on) else activity.getString(R.string.off)
                ))
                items.add(SetItem(SetItemType.Blank))
            }
            items.add(SetItem(SetItemType.Contact,
                    activity.getString(R.string.con_info),
                    "contact@support.example"))
            items.add(SetItem(SetItemType.OpenSource,
                    activity.getString(R.string.osl)))
            items.add(SetItem(SetItemType.Blank))
            items.add(SetItem(SetItemType.Blank))
            // The whole list is redrawn because row count and order change with sign-in state.
            notifyDataSetChanged()
        }
        disposable.add(disposable1)
    }

    /**
     * Several item types share one holder type; onCreateViewHolder picks the layout from that
     * holder value.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type.getHolderType()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SetViewHolder {
        var view: View? = null

        // A value matching none of the three holder types leaves view null, and null is passed to
        // the holder as is.
        if (viewType == SetHolders.Blank.v) {
            view =  LayoutInflater.from(parent.context).inflate(R.layout.item_set_blank,parent,false)
        } else if (viewType == SetHolders.Piture.v) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.item_set_picture,parent,false)
        } else if (viewType == SetHolders.Common.v) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.item_set_common,parent,false)
        }

        return SetViewHolder(viewType,view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: SetViewHolder, position: Int) {
        val item = items[position]
        // The picture row reads bus.user directly rather than the subject's value.
        if (item.type == SetItemType.PictureInfo) {

            if (bus.user.isIn()) {
                // The avatar shows the first character of the name, and its background colour
                // comes from the whole name, so the same name always gets the same colour.
                holder.letterView?.titleText = bus.user.name!!.first().toString()
                holder.letterView?.let {
                    it.setBackgroundColor(Utz.stringToColor(activity, bus.user.name!!))
                }
                holder.userNameLabel?.text = bus.user.name ?: activity.getString(R.string.unknow)

                // The edit button starts the input screen for a result with request code 11; the
                // Activity receives that result.
                holder.userNameEditView?.setOnClickListener{
                    val intent = Intent(activity,SetInputActivity::class.java)
                    activity.startActivityForResult(intent, 11)
                }
                holder.userNameEditView?.visibility = View.VISIBLE
            } else {
                // Signed-out state shows a dash on the dark colour and hides the edit button.
                holder.letterView?.titleText = "-"
                holder.letterView?.setBackgroundColor(resourseProvider.getColor(R.color.colorDarkTuneDark))
                holder.userNameEditView?.visibility = View.GONE
                holder.userNameLabel?.text = activity.getString(R.string.sout)
            }

        } else if (item.type == SetItemType.Blank) {
            // do nothing
        } else {
            holder.keyLabel?.text = item.key
            holder.valueLabel?.text = item.value
            // The icon is hidden first because holders are recycled; without this a row with no
            // icon could keep the icon of a row bound earlier, such as Mail.
            holder.iconImageView?.visibility = View.GONE

            if (item.icon != null) {
                val iconRedId = item.icon!!
                holder.iconImageView?.visibility = View.VISIBLE
                holder.iconImageView?.setImageDrawable(
                        resourseProvider.getDrawable(iconRedId))
            }
            // The tag stores the bound position; itemClicked reads it back as an index into
            // `items`.
            holder.mainBack?.tag = position

            holder.mainBack?.setOnClickListener(itemClicked)
            holder.valueLabel?.setTextColor(
                    resourseProvider.getColor(item.valueLabelColor))

        }
    }


    /**
     * One listener serves every common row and picks the action from the item type found through
     * the view's tag.
     */
    private val itemClicked = View.OnClickListener { view  ->
        if (view == null || view.tag == null) return@OnClickListener
        // A tag that is not an Int ends the click without action.
        val itemID = view.tag as? Int ?: return@OnClickListener

        // An index no longer inside `items` gives null and the click is ignored.
        val item:SetItem? = try {
            items[itemID]
        } catch (e: Exception) {
            null
        }

        if (item == null) return@OnClickListener

        when(item.type) {
            SetItemType.Mail -> {
                // Only a signed-in, unverified user opens the verification page; a verified mail
                // row does nothing.
                if (userObservable.value!!.isIn() && !userObservable.value!!.isVerified) {
                    AuthVerifActivity.startVerifPageFromMain(activity)
                } else {
                    return@OnClickListener
                }
            }

            SetItemType.Trainer -> {
                val flag = if (userObservable.value!!.isIn()) {
                    userObservable.value!!.isTrainer != true
                } else {
                    return@OnClickListener
                }


            }

            // Signed in, the row asks for confirmation before signing out; signed out, the same
            // row opens sign-in.
            SetItemType.Logout -> {
                if (userObservable.value!!.isIn()) {
                    val dropView = DropView(activity, object : ItemSelectedCallback {
                        override fun onTapped(index: Int, itemStr: String) {
                            bus.user.signOut(activity)
                            // After a 500 ms delay the updated bus.user is pushed into the
                            // subject, which rebuilds the list into its signed-out form. Any
                            // exception from that push is swallowed.
                            Handler().postDelayed( {
                                try {
                                    userObservable.onNext(bus.user)
                                } catch (e: Exception) {

                                }
                            },500)
                        }

                    })
                    dropView.showSimpleAlert(activity.getString(R.string.sout),activity.getString(R.string.sout_mes))

                } else {
                    AuthSignInActivity.startAuthIn(activity)
                }
            }

            // Delete rows exist only when signed in, and the check is repeated here before the
            // confirmation dialog.
            SetItemType.Delete -> {
                if (userObservable.value!!.isIn()) {
                    val dropView = DropView(activity, object : ItemSelectedCallback {
                        override fun onTapped(index: Int, itemStr: String) {
                            bus.user.deleteAccount(activity)
                            // After 1500 ms the current bus.user is pushed to rebuild the rows.
                            Handler().postDelayed( {
                                userObservable.onNext(bus.user)
                            },1500)
                        }

                    })
                    dropView.showSimpleAlert(activity.getString(R.string.resing),activity.getString(R.string.resing_mes))
                }
            }

            SetItemType.DepthRange -> {
                // Picking a minimum depth opens a second picker for the maximum; see the type 0
                // branch of openPickerView.
                openPickerView(0, activity.getString(R.string.min_depth),
                        mutableListOf(3.5f,4f,4.5f,5f,5.5f,6f))
            }

            SetItemType.Bpm -> {
                openPickerView(2, activity.getString(R.string.pro_phy),
                        mutableListOf(100f,110f,120f))
            }

            // The index chosen from these four labels becomes the duration in the type 3 branch.
            SetItemType.Duration -> {
                openPickerView(3, activity.getString(R.string.ev_dur),
                        mutableListOf("30s","1m","1m 30s","2m"))
            }

            SetItemType.sessionCreateAlert -> {
                // The flag is read from the row's displayed label, so the request asks for the
                // opposite of what is shown.
                val flag = item.value == activity.getString(R.string.on)
                NotStt.instance?.changeSetting(NotAllowingkey.inviteMess,
                        !flag,
                        object : ResAsyncCallback<Boolean>{
                        override fun Fail(errStr: String) {
                            Toast.makeText(activity,
                                    activity.getString(R.string.fail_to_setting), Toast.LENGTH_LONG).show()
                        }

                        override fun OK(result: Boolean) {
                            // Only after the server confirms does the label flip, e.g. shown "on"
                            // gives flag true, request false, and the label becomes "off". On
                            // failure the label is left unchanged and a toast is shown.
                            items[itemID].value = activity.getString(if (!flag) R.string.on else R.string.off)
                            notifyItemChanged(itemID)
                        }
                    })
            }

            // Same toggle flow as the row above, for the practice-time setting.
            SetItemType.sessionStartAlert -> {
                val flag = item.value == activity.getString(R.string.on)
                NotStt.instance?.changeSetting(NotAllowingkey.timeToPractice,
                        !flag,
                        object : ResAsyncCallback<Boolean>{
                            override fun Fail(errStr: String) {
                                Toast.makeText(activity,
                                        activity.getString(R.string.fail_to_setting), Toast.LENGTH_LONG).show()
                            }

                            override fun OK(result: Boolean) {
                                items[itemID].value = activity.getString(if (!flag) R.string.on else R.string.off)
                                notifyItemChanged(itemID)
                            }
                        })
            }

            SetItemType.OpenSource -> {
                activity.startActivity(Intent(activity,
                        OpenSourceActivity::class.java))
            }

            else -> {

            }
        }
    }

    /**
     * Keeps the minimum chosen in the type 0 picker until the type 1 picker reads it, so the two
     * pickers must run in that order.
     */
    private var min:Float= 3.5f

    // type: 0 = min depth, 1 = max depth, 2 = bpm, 3 = duration
    private fun openPickerView(type: Int, tlt: String, options: List<Any>) {

        // A single-column picker; option1 is the chosen index into `options`, and `type` selects
        // what the selection changes.
        val pvCustomOptions = OptionsPickerView.Builder(activity,
                OptionsPickerView.OnOptionsSelectListener {
                    option1, option2, option3, v ->
                    when (type) {
                        0 -> {
                            // The options list holds Floats for types 0 to 2, so the cast matches
                            // what the callers pass.
                            min = options[option1] as Float
                            var last = min
                            val option = mutableListOf<Any>()
                            // The maximum choices run in 0.5 steps from just above the minimum up
                            // to 7, e.g. minimum 5 gives 5.5, 6, 6.5, 7, and minimum 6 gives 6.5,
                            // 7.
                            while (last < 7f) {
                                last += 0.5f
                                option.add(last)
                            }
                            openPickerView(1, activity.getString(R.string.max_depth), option.toMutableList())
                        }
                        1 -> {
                            val max = options[option1] as Float
                            // Both ends are stored together, and the row then shows the range
                            // string the setting formats.
                            setting.changeRange(min, max)
                            // The row is updated only if a DepthRange row is found.
                            val index = getIndex(SetItemType.DepthRange)
                            index?.let {
                                items[it].value = setting.rangeString
                                notifyItemChanged(it)
                            }
                        }
                        2 -> {
                            // The stored rate is shown as a whole number with a per-minute suffix,
                            // e.g. 110f shows "110" followed by the suffix.
                            setting.bpmRef = options[option1] as Float
                            val index = getIndex(SetItemType.Bpm)
                            index?.let {
                                items[it].value = "${setting.bpmRef.toInt()}${activity.getString(R.string.p_per_m)}"
                                notifyItemChanged(it)
                            }
                        }
                        3 -> {
                            // The index maps to 30-second steps in milliseconds: index 0 gives
                            // 30000 (30s) and index 3 gives 120000 (2m), matching the four labels.
                            setting.ex_duration = (option1 + 1L) * 30000L
                            val index = getIndex(SetItemType.Duration)
                            index?.let {
                                items[it].value = setting.durationString
                                notifyItemChanged(it)
                            }
                        }
                    }
                }
        )
                .setTitleText(tlt)
                .setCancelText(activity.getString(R.string.cacel))
                .setSubmitText(activity.getString(R.string.select))
                .build<Any>()
        // Options are set after build and before show, so the picker opens with this list.
        pvCustomOptions.setPicker(options)

        pvCustomOptions.show()
    }


    /**
     * Linear scan that returns the first row of the given type, or null when no such row is in the
     * current list.
     */
    fun getIndex(t: SetItemType): Int? {
        for ((index, v) in items.withIndex()) {
            if (v.type == t) {
                return index
            }
        }
        return null
    }

}
