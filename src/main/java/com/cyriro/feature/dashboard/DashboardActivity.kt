/*
 * Runs the main dashboard screen, which shows question stats, Question of the Day progress, a
 * days-until-exam counter and a swipeable stack of one-off prompt cards. setupView wires the
 * views, the stats list adapter and the card stack, then registers for event bus events. onResume
 * recomputes the counters and stats and re-evaluates which cards to offer. Cards are keyed by an
 * id string: insertCard and removeCard keep each id at most once, and the card action handlers
 * record in prefs or the profile that a card was handled, so later populateCards runs skip it. Bus
 * events refresh stats, switch the screen to full access or remove the QOTD card, and a sticky
 * update event opens a one-time upgrade dialog.
 */
package com.cyriro.feature.dashboard

import android.app.ActivityOptions
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.cyriro.App
import com.cyriro.adapter.DashboardCardViewHolder
import com.cyriro.analytics.AnalyticsTracker
import com.cyriro.base.DrawerActivity
import com.cyriro.billing.PremiumStatus
import com.cyriro.clepbiology.R
import com.cyriro.data.ExamStats
import com.cyriro.event.AccountChangedEvent
import com.cyriro.event.ExamFinishedEvent
import com.cyriro.event.PlanChangedEvent
import com.cyriro.event.QuestionOfTheDaySavedEvent
import com.cyriro.event.SubscriptionChangedEvent
import com.cyriro.event.UpdateAvailableEvent
import com.cyriro.extensions.applyElevation
import com.cyriro.extensions.bindToLifecycle
import com.cyriro.extensions.hasDoneAllTheQotds
import com.cyriro.extensions.setTextColorRes
import com.cyriro.extensions.startActivityWithFadeIn
import com.cyriro.feature.exam.ExamHistoryActivity
import com.cyriro.feature.exam.LoadExamActivity
import com.cyriro.feature.login.AuthActivity
import com.cyriro.feature.practice.PracticeActivity
import com.cyriro.feature.qotd.QuestionOfTheDayHistoryActivity
import com.cyriro.feature.readiness.ExamReadinessActivity
import com.cyriro.feature.version.RemoteContentUpdateActivity
import com.cyriro.feature.wyzant.WyzantTutorActivity
import com.cyriro.platform.DateUtils
import com.cyriro.platform.EventBusHelper
import com.cyriro.platform.NotificationScheduler
import com.cyriro.platform.PremiumManager
import com.cyriro.platform.QotdScheduler
import com.cyriro.cache.ExamMetadata
import com.cyriro.cache.ExamMetadataRepository
import com.cyriro.cache.ExamRepository
import com.cyriro.cache.QuestionMetricCache
import com.cyriro.cache.SessionManager
import com.cyriro.cache.UserAppMetadata
import com.cyriro.dialog.DialogFactory
import com.cyriro.ui.SpacingItemDecoration
import io.reactivex.Completable
import io.reactivex.Single
import kotlinx.android.synthetic.main.activity_dashboard.*
import link.fls.swipestack.SwipeStack
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber
import kotlin.math.min

class DashboardActivity : DrawerActivity() {

    /**
     * One prompt in the swipe stack. The id is the key used by insertCard, removeCard and the when
     * branches of both card action handlers, so a new kind of card needs the same id string in
     * populateCards and in both handlers.
     */
    class Card(
        val id: String,
        val title: String,
        val message: String,
        val action: String
    )

    companion object {
        /**
         * Returns a plain intent with no extras.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, DashboardActivity::class.java)
        }
    }

    private lateinit var adapter: DashboardAdapter
    /**
     * Set once the QOTD card has been answered or dismissed, so the next onResume does not add it
     * back. It is saved under "showed_qotd_cta" and restored in setupView, so it survives
     * recreation but is false again on a fresh launch.
     */
    private var showedQotdCta = false

    /**
     * Holds the cards shown by swipeStack. The positions the stack reports index into its items
     * list.
     */
    private lateinit var cardAdapter: com.commit451.aloy.AloyAdapter<Card, DashboardCardViewHolder>
    /**
     * Guards the find-then-add and find-then-remove steps in insertCard and removeCard, so a card
     * id never enters the list twice.
     */
    private val cardsLock = Any()

    /**
     * True while the update dialog is open. It is cleared by the positive, negative and cancel
     * paths, and right away when the version was already asked about.
     */
    private var handlingUpdate = false

    override fun onDestroy() {
        // Pairs with the register call at the end of setupView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Because the subscription is sticky, the last posted update event is delivered on
     * registration even if it was posted before this activity existed.
     */
    @Subscribe(sticky = true)
    fun onEvent(event: UpdateAvailableEvent) {
        // Drops any second delivery while the dialog from the first is still open.
        if (handlingUpdate) {
            return
        }

        handlingUpdate = true
        // Removes the sticky copy so that later registrations, for example a new instance of this
        // activity, do not get the same event again.
        EventBus.getDefault().removeStickyEvent(event)

        // The asked flag is stored per version string, and the non-null assertion throws if the
        // event carries no version.
        if (App.instance.prefs.hasAskedAboutMajorVersion(event.version.version!!)) {
            Timber.d("Found later version, but already asked the user about it")
            handlingUpdate = false
        } else {
            // Falls back to the version string when the name is null or empty. For example, name
            // "" and version "3.0" give the title "3.0".
            val upgradeTitle = event.version.name?.takeIf { it.isNotEmpty() } ?: event.version.version
            val message = event.version.message?.takeIf { it.isNotEmpty() } ?: getString(R.string.generic_update_message)
            val body = "$upgradeTitle\n$message"

            val builder = MaterialDialog.Builder(this)
            builder.title(getString(R.string.update_title))
            builder.content(body)
            builder.positiveText(getString(R.string.update_positive))
            // All three outcomes (accept, decline, cancel) mark the version as asked, so each
            // version prompts at most once.
            builder.onPositive { _, _ ->
                App.instance.prefs.setHasAskedAboutMajorVersion(event.version.version!!, true)
                val intent = RemoteContentUpdateActivity.createIntent(this@DashboardActivity, event.manifest, event.version)
                val options = ActivityOptions.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out)
                startActivity(intent, options.toBundle())
                handlingUpdate = false
            }
            builder.negativeText(R.string.no_thanks)
            builder.onNegative { _, _ ->
                App.instance.prefs.setHasAskedAboutMajorVersion(event.version.version!!, true)
                Snackbar.make(rootView, "You can update your version later in Settings", Snackbar.LENGTH_LONG).show()
                handlingUpdate = false
            }
            builder.cancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(di: DialogInterface) {
                    App.instance.prefs.setHasAskedAboutMajorVersion(event.version.version!!, true)
                    Snackbar.make(rootView, "You can update your version later in Settings", Snackbar.LENGTH_LONG).show()
                    handlingUpdate = false
                }
            })
            builder.show()
        }
    }

    override fun onResume() {
        // Runs every time the screen returns to the front, so the counts, stats and cards reflect
        // changes made in other screens. populateCards comes last and reads the flags set by the
        // card handlers.
        super.onResume()

        showDaysUntilExam()
        updateQotdProgress(currentProfile)
        refreshStats()
        offerQotdReminders()
        openDashboard()
        populateCards()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in setupView when the bundle is not null.
        outState.putBoolean("showed_qotd_cta", showedQotdCta)
    }

    /**
     * The position comes from swipeStack.currentPosition at click time. An out-of-range position
     * gives a null card, so no branch matches, but the top card is still swiped away.
     */
    private fun handleCardPrimaryAction(position: Int) {
        val card = getCard(position)
        when (card?.id) {
            "intro" -> {
                // Get them going with a practice exam
                currentProfile.setShouldShowFirstLaunchMessage(false)
                // Persists the cleared first-launch flag so that populateCards removes the intro
                // card from then on.
                SessionManager.saveUserAppMetadata(currentProfile)
                openLoadExam()
            }
            "qotd" -> {
                openQuestionOfTheDay()
                // Only this in-memory flag is set here. The QOTD card goes away for good once the
                // answer event arrives and removeCard("qotd") runs.
                showedQotdCta = true
            }
            "reset" -> {
                // It will be visible in the nav anyway
                prefs.showedResetProgressCard = true
            }
            "tutors" -> {
                prefs.showedTutorCard = true
                startActivity(WyzantTutorActivity.createIntent(this))
            }
            "exam_builder" -> {
                // Open the exam builder
                prefs.showedExamBuilderCard = true
                startActivity(PracticeActivity.createIntent(this))
            }
            "exam_readiness" -> {
                // Open exam readiness
                prefs.showedExamReadinessCard = true
                startActivity(ExamReadinessActivity.createIntent(this))
            }
            "create_account" -> {
                prefs.setShowCreateAccountCard(false)
                startActivity(AuthActivity.createIntent(this, "sign up deferred"))
            }
        }
        // Swipes the handled card off the stack after its action has started.
        swipeStack.swipeTopViewToLeft()
    }

    /**
     * Dismisses a card without navigating. It is also called from the stack listener for swipes in
     * either direction, so swiping a card away counts as a dismissal. Each branch only sets a
     * flag, so running it again for the same card changes nothing.
     */
    private fun handleCardSecondaryAction(position: Int) {
        val card = getCard(position)
        when (card?.id) {
            "intro" -> {
                // Dismiss the first-launch message for good
                currentProfile.setShouldShowFirstLaunchMessage(false)
                // Saved at once so that the dismissal holds across launches.
                SessionManager.saveUserAppMetadata(currentProfile)
            }
            "qotd" -> {
                // Close out of the QOTD prompt for now
                showedQotdCta = true
            }
            "reset" -> {
                // It will be visible in the nav anyway
                prefs.showedResetProgressCard = true
            }
            "exam_builder" -> {
                // Close out of the card
                prefs.showedExamBuilderCard = true
            }
            "exam_readiness" -> {
                // Close out of the card
                prefs.showedExamReadinessCard = true
            }
            "tutors" -> {
                prefs.showedTutorCard = true
            }
            "create_account" -> {
                // Don't show it again
                prefs.setShowCreateAccountCard(false)
            }
        }
    }

    override fun createView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        // Inflated without attaching, as createView returns the view to its caller.
        return inflater.inflate(R.layout.activity_dashboard, group, false)
    }

    override fun setupView(view: View, bundle: Bundle?) {
        super.setupView(view, bundle)
        // A null bundle means a first creation, so the view is tracked only then. A recreated
        // screen instead restores the QOTD flag.
        when (bundle) {
            null -> AnalyticsTracker.trackDashboardViewed()
            else -> showedQotdCta = bundle.getBoolean("showed_qotd_cta")
        }
        toolbar.setTitle(R.string.nav_dashboard)
        setupToolbar(toolbar)
        toolbar.setNavigationOnClickListener {
            // The toolbar navigation icon opens the drawer.
            openDrawer()
        }
        toolbar.applyElevation()
        swipeRefreshLayout.setOnRefreshListener {
            // Pull-to-refresh reloads only the stats, not the cards.
            refreshStats()
        }
        rootDaysUntilExam.setOnClickListener {
            // Both callbacks redraw the counter, so it updates whether a date is set or cleared.
            DialogFactory.showExamDatePicker(
                this, supportFragmentManager, currentProfile,
                { showDaysUntilExam() },
                { showDaysUntilExam() }
            )
        }
        rootQotdCount.setOnClickListener {
            startActivity(QuestionOfTheDayHistoryActivity.createIntent(this))
        }
        buttonPracticeExam.setOnClickListener {
            openLoadExam()
        }

        buttonCustomExam.setOnClickListener {
            startActivity(PracticeActivity.createIntent(this))
        }

        // The holder's buttons read swipeStack.currentPosition when clicked rather than a bound
        // position, because only the top card can be tapped.
        cardAdapter = com.commit451.aloy.AloyAdapter({ parent, _ ->
             DashboardCardViewHolder.create(parent).apply {
                 buttonCardAction.setOnClickListener {
                     handleCardPrimaryAction(
                             swipeStack.currentPosition
                     )
                 }
                 buttonCloseCard.setOnClickListener {
                     handleCardSecondaryAction(
                             swipeStack.currentPosition
                     )
                     // The close button dismisses through the same handler as a swipe, then
                     // animates the card away.
                     swipeStack.swipeTopViewToLeft()
                 }
            }
        }, { holder, card ->
            holder.icon.visibility = View.GONE
            // The binder hides the icon for every card and fills only the three text fields.
            holder.textCardTitle.text = card.title
            holder.textCardText.text = card.message
            holder.buttonCardAction.text = card.action
        })

        swipeStack.setAdapter(cardAdapter)
        // Swipes in both directions count as dismissals. An empty stack needs no handling because
        // cards are added back by populateCards.
        swipeStack.setListener(object : SwipeStack.SwipeStackListener {
            override fun onViewSwipedToLeft(position: Int) {
                // Dismiss, not action
                handleCardSecondaryAction(position)
            }

            override fun onViewSwipedToRight(position: Int) {
                // Dismiss, not action
                handleCardSecondaryAction(position)
            }

            override fun onStackEmpty() {
                // Ignore this
            }
        })

        // Shows buttonCustomExam only for non-FREE users and tints both exam buttons for them.
        closeDrawerLayout()
        list.layoutManager = LinearLayoutManager(this)
        list.isNestedScrollingEnabled = false

        val brandConfig = App.instance.brandConfigHelper
        // Full access means either a paid status or a brand with no premium tier. For example, a
        // FREE user on a brand where hasPremium() is false still gets full access.
        val hasFullAccess = PremiumManager.premiumStatus !== PremiumStatus.FREE || !brandConfig.hasPremium()

        adapter = DashboardAdapter(hasFullAccess, object : DashboardAdapter.Listener {
            override fun onUnlockMoreClick() {
                val intent = UnlockMoreActivity.createIntent(this@DashboardActivity)
                startActivity(intent)
                // Each listener callback opens its screen with the same fade transition.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

            override fun onExamHistoryClick() {
                val intent = ExamHistoryActivity.createIntent(this@DashboardActivity)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

            override fun onQotdHistoryClick() {
                val intent = QuestionOfTheDayHistoryActivity.createIntent(this@DashboardActivity)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })
        list.adapter = adapter
        list.addItemDecoration(SpacingItemDecoration(this))

        // A one-shot prompt: the pref is cleared right after the pass/fail screen is started.
        if (App.instance.prefs.shouldPromptPassFail) {
            startActivityWithFadeIn(PassExamActivity.createIntent(this))
            App.instance.prefs.shouldPromptPassFail = false
        }

        // Registration comes after adapter and cardAdapter are assigned. The sticky update event
        // and handlers such as the QOTD one, which calls removeCard, can run right away and touch
        // those lateinit fields.
        EventBusHelper.register(this)

        loadAppName()
    }

    private fun getCard(position: Int): Card? {
        // Returns null when the position is outside the list, for example when the stack has
        // already emptied.
        return cardAdapter.items.getOrNull(position)
    }

    @Subscribe
    fun onAccountChanged(event: AccountChangedEvent) {
        // Account and exam-finished events only reload the stats.
        refreshStats()
    }

    @Subscribe
    fun onEvent(event: ExamFinishedEvent) {
        refreshStats()
    }

    @Subscribe
    fun onEvent(event: PlanChangedEvent) {
        // Plan and subscription changes both go through resetDashboard, which switches the screen
        // to full access.
        resetDashboard()
    }

    @Subscribe
    fun onEvent(event: SubscriptionChangedEvent) {
        resetDashboard()
    }

    @Subscribe
    fun onEvent(event: QuestionOfTheDaySavedEvent) {
        // Drops the QOTD card once an answer is saved and redraws the progress text.
        removeCard("qotd")
        updateQotdProgress(currentProfile)
    }

    private fun loadAppName() {
        // Bound to the activity lifecycle. On error it only logs, and textAppName keeps whatever
        // text it had.
        ExamMetadataRepository.fetchMetadata()
            .bindToLifecycle(this)
            .subscribe({ metadata: ExamMetadata ->
                Timber.d("Loaded exam metadata. App name ${metadata.nativeAppName}")
                textAppName.text = metadata.nativeAppName
            }, { error: Throwable ->
                Timber.e(error)
            })
    }

    private fun refreshStats() {
        // The spinner is turned on here and off in both the success and the error callbacks.
        swipeRefreshLayout.isRefreshing = true
        QuestionMetricCache
            .getExamStats()
            .bindToLifecycle(this)
            .subscribe({ stats: ExamStats ->
                swipeRefreshLayout.isRefreshing = false
                updateExamAverage(stats.examAverage)
                // Passes the raw counts on; clamping to the total happens in updateQuestionStats.
                updateQuestionStats(stats.correct, stats.attempted, stats.total)
            }, { error: Throwable ->
                swipeRefreshLayout.isRefreshing = false
                Timber.e(error)
            })
    }

    private fun updateExamAverage(average: Int) {
        Timber.d("Exam average: $average")
        adapter.setExamAverage(average)
    }

    private fun insertCard(card: Card) {
        // An existing card with the same id is left alone, so calling this on every onResume adds
        // no duplicates. The stack is reset only once it has been laid out.
        synchronized(cardsLock) {
            val existing = cardAdapter.items.find { it.id == card.id }
            if (existing == null) {
                cardAdapter.add(card)
                if (swipeStack.isLaidOut) {
                    swipeStack.resetStack()
                }
            }
        }
    }

    private fun removeCard(id: String) {
        // The stack is reset after every removal so that the removed card leaves the screen.
        synchronized(cardsLock) {
            val existing = cardAdapter.items.find { it.id == id }
            if (existing != null) {
                cardAdapter.remove(existing)
                swipeStack.resetStack()
            }
        }
    }

    /**
     * Clamps correct and attempted to the total before showing them. For example, correct 120,
     * attempted 90 and total 100 show correct 100, attempted 90 and remaining 10.
     */
    private fun updateQuestionStats(correctCount: Int, attemptedCount: Int, totalCount: Int) {
        Timber.d("Total questions: %d", totalCount)
        val total = totalCount.toFloat()
        var attempted = min(attemptedCount, totalCount).toFloat()
        var correct = min(correctCount, totalCount).toFloat()
        correct = if (correct >= total) total else correct
        attempted = if (attempted >= total) total else attempted
        textCorrect.text = correct.toInt().toString()
        textAttempted.text = attempted.toInt().toString()
        textRemaining.text = (total - attempted).toInt().toString()

        val gauge = totalQuestionsGauge
        val viewTreeObserver = gauge.viewTreeObserver
        // Bars can only be sized once the gauge has been measured
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (viewTreeObserver.isAlive) {
                    viewTreeObserver.removeOnPreDrawListener(this)
                } else {
                    gauge.viewTreeObserver.removeOnPreDrawListener(this)
                }
                val attemptedBar = gauge.getChildAt(0)
                val correctBar = gauge.getChildAt(1)
                // The totalCount check prevents division by zero. Child 0 is the attempted bar and
                // child 1 the correct bar. With a gauge width of 500, attempted 90, correct 40 and
                // total 100, the widths are 450 and 200.
                if (totalCount > 0 && attemptedBar != null && correctBar != null) {
                    attemptedBar.layoutParams.width = (gauge.width * attempted / totalCount).toInt()
                    correctBar.layoutParams.width = (gauge.width * correct / totalCount).toInt()
                    attemptedBar.requestLayout()
                    correctBar.requestLayout()
                }
                // Returning true lets the current frame draw. The resized bars show after the
                // requested layout.
                return true
            }
        })
    }

    private fun updateQotdProgress(profile: UserAppMetadata) {
        // Only FREE users see progress toward the required QOTD count. Paid users have the line
        // hidden.
        when (PremiumManager.premiumStatus) {
            PremiumStatus.FREE -> {
                if (profile.hasDoneAllTheQotds(sessionStore)) {
                    textQotdRemaining.setText(R.string.qotd_all_complete)
                    textQotdRemaining.setTextColorRes(R.color.primary)
                } else {
                    val qotdCount = App.instance.brandConfigHelper.qotdsRequired
                    // Caps the shown count at the requirement. For example, 7 answered with 5
                    // required shows 5 of 5 through the qotd_progress format.
                    val answered = min(profile.attemptedQotDAnswers, qotdCount)
                    val format = getString(R.string.qotd_progress)
                    val progress = String.format(format, answered, qotdCount)
                    textQotdRemaining.visibility = View.VISIBLE
                    textQotdRemaining.text = progress
                }
            }
            else -> {
                // We are unlocked! No progress necessary
                textQotdRemaining.visibility = View.GONE
            }
        }
        // The total of correct QOTD answers is shown for every premium status.
        textQotdTotal.text = "" + profile.correctQotDAnswers
    }

    private fun closeDrawerLayout() {
        val premiumStatus = PremiumManager.premiumStatus
        // The button is hidden for FREE users, and only non-FREE users get the tint.
        buttonCustomExam.visibility = if (premiumStatus === PremiumStatus.FREE) View.GONE else View.VISIBLE
        if (premiumStatus !== PremiumStatus.FREE) {
            com.commit451.easel.Easel.tint(buttonCustomExam, ContextCompat.getColor(this, R.color.primary))
            com.commit451.easel.Easel.tint(buttonPracticeExam, ContextCompat.getColor(this, R.color.slate))
        }
    }

    private fun resetDashboard() {
        // Grants full access without checking the new status, then hides the QOTD progress and
        // shows the custom exam button through closeDrawerLayout.
        adapter.setHasFullAccess(true)
        refreshStats()
        textQotdRemaining.visibility = View.GONE
        closeDrawerLayout()
        // Turns on the action view of the practice item in the drawer.
        setActionViewVisible(true, R.id.nav_practice)
    }

    private fun openLoadExam() {
        // Shared by the intro card and the practice exam button.
        startActivityWithFadeIn(LoadExamActivity.createIntent(this))
    }

    private fun openQuestionOfTheDay() {
        val intent = PracticeActivity.createIntent(this, true)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun offerQotdReminders() {
        // Offer the daily reminders once, right after the first QOTD answer
        if (currentProfile.attemptedQotDAnswers == 1 && !App.instance.prefs.showedQotdDialog && !currentProfile.isQuestionsOfTheDay) {
            // Set before showing, so dismissing the dialog still counts as shown.
            App.instance.prefs.showedQotdDialog = true
            showQotdReminderDialog()
        }
    }

    // Shows the days left until the scheduled exam, or a prompt to set one
    private fun showDaysUntilExam() {
        val date = currentProfile.scheduledExamDate
        if (date != null) {
            // A set date shows the day count in the larger card text size. Otherwise the
            // tap-to-set prompt uses the default size and the primary color.
            textDaysUntilExam.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_size_exam_history_card).toFloat())
            textDaysUntilExam.text = "" + DateUtils.daysLeft(date)
            textDaysUntilExam.setTextColorRes(R.color.booger)
        } else {
            // Couldn't find a date...
            textDaysUntilExam.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.text_size_default).toFloat())
            textDaysUntilExam.setText(R.string.tap_to_set)
            textDaysUntilExam.setTextColorRes(R.color.primary)
        }
    }

    private fun showQotdReminderDialog() {
        val builder = MaterialDialog.Builder(this)
        builder.title("Question of the Day Reminders")
        builder.content("Never miss your studies. Enable notifications to get a new QOTD each day.")
        // The negative button has no handler and only closes the dialog.
        builder.positiveText(R.string.enable)
        builder.negativeText(R.string.cancel)
        builder.onPositive { _, _ ->
            NotificationScheduler.setQotdReminderEnabled(currentProfile, true)
            // Reminders are enabled before the notification prompt appears, and the toast is shown
            // only from that prompt's callback.
            DialogFactory.showNotificationsPrompt(this, currentProfile) {
                showToast("QOTD reminders enabled")
            }
        }
        builder.show()
    }

    private fun openDashboard() {
        // Completes at once, and errors are only logged.
        val completable = Completable.defer {
            Completable.complete()
        }
        completable.bindToLifecycle(this)
                .subscribe({
                    // Don't care
                }, { error: Throwable ->
                    Timber.e(error)
                })
    }

    private fun populateCards() {
        // QOTD
        if (!showedQotdCta && !QotdScheduler.hasAnsweredQod(currentProfile) && !currentProfile.hasDoneAllTheQotds(sessionStore)) {
            insertCard(Card("qotd", getString(R.string.qotd_question_ready), getString(R.string.qotd_cta), getString(R.string.answer_qotd)))
        }

        // The intro card follows the profile flag both ways, so clearing the flag removes a card
        // that is already showing.
        if (currentProfile.isShouldShowFirstLaunchMessage) {
            insertCard(Card("intro", getString(R.string.dashboard_intro_title), getString(R.string.dashboard_intro_message), getString(R.string.take_practice_exam)))
        } else {
            removeCard("intro")
        }

        val premiumStatus = PremiumManager.premiumStatus
        // Only paid statuses get the feature cards below. The three async checks may insert cards
        // after this method returns.
        when (premiumStatus) {
            PremiumStatus.CLASSIC,
            PremiumStatus.SUBSCRIPTION,
            PremiumStatus.ULTIMATE -> {
                if (!prefs.showedExamBuilderCard) {
                    insertCard(Card("exam_builder", getString(R.string.card_exam_builder_title), getString(R.string.card_exam_builder_message), getString(R.string.show_me)))
                }

                if (!prefs.showedResetProgressCard) {
                    // Premium questions count toward "all answered" for ULTIMATE and SUBSCRIPTION
                    // but not for CLASSIC.
                    val includePremium = premiumStatus === PremiumStatus.ULTIMATE || premiumStatus === PremiumStatus.SUBSCRIPTION
                    QuestionMetricCache.isAllAnswered(true, true, includePremium)
                            .bindToLifecycle(this)
                            .subscribe({ allAnswered: Boolean ->
                                if (allAnswered) {
                                    val card = Card("reset", getString(R.string.reset_progress_title), getString(R.string.reset_progress_message), getString(R.string.understood))
                                    insertCard(card)

                                    // And make the option more visible
                                    prefs.showNewResetSetting = true
                                    setActionViewVisible(true, R.id.nav_settings)
                                }
                            }, { error: Throwable ->
                                Timber.e(error)
                            })
                }

                if (!prefs.showedTutorCard) {
                    observeSessionCount()
                            .bindToLifecycle(this)
                            .subscribe({ sessionCount: Int ->
                                if (sessionCount >= 15) {
                                    val card = Card("tutors", getString(R.string.card_tutors_title), getString(R.string.card_tutors_message), getString(R.string.explore_tutors))
                                    insertCard(card)
                                }
                            }, { error: Throwable ->
                                Timber.e(error)
                            })
                }

                if (!prefs.showedExamReadinessCard) {
                    observeSessionCount()
                            .bindToLifecycle(this)
                            .subscribe({ sessionCount: Int ->
                                if (sessionCount >= 8) {
                                    val card = Card("exam_readiness", getString(R.string.card_exam_readiness_title), getString(R.string.card_exam_readiness_message), getString(R.string.browse_exam_readiness))
                                    insertCard(card)

                                    // And make the nav item more prominent
                                    prefs.showExamReadinessNewInNav = true
                                    setActionViewVisible(true, R.id.nav_exam_readiness)
                                }
                            }, { error: Throwable ->
                                Timber.e(error)
                            })
                }
            }
            PremiumStatus.FREE -> {}
        }
    }

    private fun observeSessionCount(): Single<Int> {
        // Deferred, so the cached exams are counted at subscribe time, and only those with
        // isPremium count. No scheduler is applied here, so the blocking load runs on the thread
        // that subscribes.
        return Single.defer {
            Single.just(ExamRepository.loadCachedExams().blockingGet().count { it.isPremium })
        }
    }

}
