/*
 * Builds and shows an expanded bottom sheet describing one past ride offer: the decision, fare
 * figures, addresses, per-platform settled totals and extra metadata, plus a saved offer card
 * image. show fills every text view synchronously from the Offer, then starts
 * HistoryCardLoader.load. The load callback replaces the loading spinner with either the image or
 * a missing/failed message. The dismiss listener calls cancel on the returned load handle, if
 * there is one, and clears the bitmap reference. Tapping a loaded image opens a full-screen
 * lightbox, while money, formatWhen and distanceLabel format values shared by several fields.
 */
package com.veltevia.app.rideshare

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.veltevia.app.R
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale

/**
 * Expanded bottom sheet with decision + offer snapshot + saved offer card image (if any).
 */
object HistoryOfferDetailSheet {

    /**
     * Needs an Activity-capable context because it inflates layouts and shows dialogs, and it must
     * run on the main thread since it touches views directly.
     */
    fun show(context: Context, offer: HistoryOffersClient.Offer) {
        val dialog = BottomSheetDialog(context, R.style.ThemeOverlay_VelteVia_BottomSheet)
        val root = LayoutInflater.from(context).inflate(R.layout.dialog_history_offer, null)
        dialog.setContentView(root)
        // The Material sheet container only exists once the dialog is shown, so sizing happens
        // here; if the container is not found the sheet keeps its default size.
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                ?: return@setOnShowListener
            sheet.setBackgroundColor(ContextCompat.getColor(context, R.color.tm_bg_elevated))
            val behavior = BottomSheetBehavior.from(sheet)
            behavior.skipCollapsed = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // For example, a 2000 px screen gives 1840 px, while a 500 px screen gives 460, which
            // is raised to the 480 floor.
            val peek = (context.resources.displayMetrics.heightPixels * 0.92f).toInt()
                .coerceAtLeast(480)
            behavior.peekHeight = peek
            // Fixing the container height to the same value keeps the expanded sheet at that
            // height instead of wrapping its content.
            sheet.layoutParams = sheet.layoutParams.apply { height = peek }
        }

        val title = root.findViewById<TextView>(R.id.historyDetailTitle)
        val subtitle = root.findViewById<TextView>(R.id.historyDetailSubtitle)
        val decision = root.findViewById<TextView>(R.id.historyDetailDecision)
        val fare = root.findViewById<TextView>(R.id.historyDetailFare)
        val tip = root.findViewById<TextView>(R.id.historyDetailTip)
        val hourly = root.findViewById<TextView>(R.id.historyDetailHourly)
        val timing = root.findViewById<TextView>(R.id.historyDetailTiming)
        val distance = root.findViewById<TextView>(R.id.historyDetailDistance)
        val pickup = root.findViewById<TextView>(R.id.historyDetailPickup)
        val dropoff = root.findViewById<TextView>(R.id.historyDetailDropoff)
        val settledBlock = root.findViewById<View>(R.id.historyDetailSettledBlock)
        val settled = root.findViewById<TextView>(R.id.historyDetailSettled)
        val metaBlock = root.findViewById<View>(R.id.historyDetailMetaBlock)
        val meta = root.findViewById<TextView>(R.id.historyDetailMeta)
        val cardImage = root.findViewById<ImageView>(R.id.historyDetailCardImage)
        val cardLoading = root.findViewById<ProgressBar>(R.id.historyDetailCardLoading)
        val cardMissing = root.findViewById<TextView>(R.id.historyDetailCardMissing)
        val cardHint = root.findViewById<TextView>(R.id.historyDetailCardHint)
        val close = root.findViewById<MaterialButton>(R.id.historyDetailClose)

        // Capitalises only the first character, so "uber" becomes "Uber"; an empty platform string
        // stays empty.
        title.text = offer.platform.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString()
        }
        // formatWhen returns null for blank or unparseable timestamps, and the em dash string is
        // shown instead.
        subtitle.text = formatWhen(offer.decidedAt) ?: context.getString(R.string.history_detail_em_dash)

        // Every value other than "accept" and "decline" is shown as watch, in the warning colour.
        when (offer.decision) {
            "accept" -> {
                decision.text = context.getString(R.string.history_decision_accept)
                decision.setTextColor(ContextCompat.getColor(context, R.color.tm_ok))
            }
            "decline" -> {
                decision.text = context.getString(R.string.history_decision_decline)
                decision.setTextColor(ContextCompat.getColor(context, R.color.tm_danger))
            }
            else -> {
                decision.text = context.getString(R.string.history_decision_watch)
                decision.setTextColor(ContextCompat.getColor(context, R.color.tm_warn))
            }
        }

        fare.text = money(offer.fareDollars)
        // Tip and hourly show an em dash when zero or negative, while fare is always formatted, so
        // zero shows as "$0".
        tip.text = if (offer.tipDollars > 0) money(offer.tipDollars) else context.getString(R.string.history_detail_em_dash)
        hourly.text = if (offer.hourly > 0) money(offer.hourly) else context.getString(R.string.history_detail_em_dash)
        // Both values are in minutes, for example 4 and 18 give "4m / 18m".
        timing.text = "${offer.pickupMinutes}m / ${offer.tripMinutes}m"
        distance.text = distanceLabel(context, offer)

        pickup.text = "${context.getString(R.string.history_detail_pickup_prefix)}: ${offer.pickupAddress ?: context.getString(R.string.history_detail_em_dash)}"
        dropoff.text = "${context.getString(R.string.history_detail_dropoff_prefix)}: ${offer.dropoffAddress ?: context.getString(R.string.history_detail_em_dash)}"

        // Adds one line per platform whose synced timestamp is non-null. Total and fare appear
        // whenever present, while tip and surge appear only when positive. For example, a total of
        // 23.5 with a 0 tip gives "Uber · $23.50 total", and a platform with no amounts gives
        // "Uber · synced".
        val settledItems = buildList {
            if (offer.uberSyncedAt != null) {
                add("Uber · ${buildList {
                    offer.uberTotalDollars?.let { add("${money(it)} total") }
                    offer.uberFareDollars?.let { add("${money(it)} fare") }
                    offer.uberTipDollars?.takeIf { it > 0 }?.let { add("${money(it)} tip") }
                    offer.uberSurgeDollars?.takeIf { it > 0 }?.let { add("${money(it)} surge") }
                }.ifEmpty { listOf("synced") }.joinToString(" · ")}")
            }
            // Same rules as the Uber line, except the Lyft surge amount is labelled "turbo".
            if (offer.lyftSyncedAt != null) {
                add("Lyft · ${buildList {
                    offer.lyftTotalDollars?.let { add("${money(it)} total") }
                    offer.lyftFareDollars?.let { add("${money(it)} fare") }
                    offer.lyftTipDollars?.takeIf { it > 0 }?.let { add("${money(it)} tip") }
                    offer.lyftSurgeDollars?.takeIf { it > 0 }?.let { add("${money(it)} turbo") }
                }.ifEmpty { listOf("synced") }.joinToString(" · ")}")
            }
        }
        // The whole settled block is hidden when neither platform has a synced timestamp.
        if (settledItems.isEmpty()) {
            settledBlock.visibility = View.GONE
        } else {
            settledBlock.visibility = View.VISIBLE
            settled.text = settledItems.joinToString("\n")
        }

        val metaItems = buildList {
            offer.product?.let { add(it) }
            if (offer.exclusive) add("Exclusive")
            // Null or zero stops are skipped; 1 gives "1 stop" and 3 gives "3 stops".
            offer.stops?.takeIf { it > 0 }?.let { add("$it stop${if (it == 1) "" else "s"}") }
            if (offer.surgeDollars > 0) add("Surge ${money(offer.surgeDollars)}")
            offer.reason?.let { add("Reason: $it") }
            offer.note?.let { add("Note: $it") }
        }
        if (metaItems.isEmpty()) {
            metaBlock.visibility = View.GONE
        } else {
            metaBlock.visibility = View.VISIBLE
            meta.text = metaItems.joinToString("\n")
        }

        close.setOnClickListener { dialog.dismiss() }

        // Starting state until the loader callback runs: only the spinner is visible.
        cardLoading.visibility = View.VISIBLE
        cardImage.visibility = View.GONE
        cardMissing.visibility = View.GONE
        cardHint.visibility = View.GONE

        // Shared between the load callback and the dismiss listener, which clears it.
        var loadedBitmap: Bitmap? = null

        // Each of the three outcomes first hides the spinner; Missing and Failed reuse the same
        // text view with different messages.
        val cardCall = HistoryCardLoader.load(context, offer.cardUrl, offer.id) { result ->
            cardLoading.visibility = View.GONE
            when (result) {
                is HistoryCardLoader.Result.Ok -> {
                    loadedBitmap = result.bitmap
                    cardImage.setImageBitmap(result.bitmap)
                    cardImage.visibility = View.VISIBLE
                    cardHint.visibility = View.VISIBLE
                    cardMissing.visibility = View.GONE
                    // The lightbox is given the loaded bitmap directly, so no second load is made.
                    cardImage.setOnClickListener {
                        showLightbox(context, result.bitmap)
                    }
                }
                HistoryCardLoader.Result.Missing -> {
                    cardMissing.setText(R.string.history_detail_card_missing)
                    cardMissing.visibility = View.VISIBLE
                }
                HistoryCardLoader.Result.Failed -> {
                    cardMissing.setText(R.string.history_detail_card_failed)
                    cardMissing.visibility = View.VISIBLE
                }
            }
        }
        // Registered after the load starts so that cardCall is in scope; the safe call covers a
        // null handle.
        dialog.setOnDismissListener {
            cardCall?.cancel()
            loadedBitmap = null
        }

        dialog.show()
    }

    /**
     * Shows the bitmap full screen; either the close button or a tap on the image dismisses it.
     */
    private fun showLightbox(context: Context, bitmap: Bitmap) {
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val root = LayoutInflater.from(context).inflate(R.layout.dialog_history_card_lightbox, null)
        dialog.setContentView(root)
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val image = root.findViewById<ImageView>(R.id.historyLightboxImage)
        val close = root.findViewById<MaterialButton>(R.id.historyLightboxClose)
        image.setImageBitmap(bitmap)
        close.setOnClickListener { dialog.dismiss() }
        image.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun formatWhen(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Tries Instant.parse first, and if that throws, retries with OffsetDateTime.parse for
        // strings that carry an explicit offset; if both fail, the result is null.
        val ms = runCatching { Instant.parse(raw).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
            .getOrNull() ?: return null
        // Renders weekday, month, day and 12-hour time using the device's default locale and time
        // zone.
        return SimpleDateFormat("EEE, MMM d · h:mm a", Locale.getDefault()).format(Date(ms))
    }

    /**
     * Drops cents for whole amounts or anything at 100 or above, so 12.0 gives "$12" and 150.75
     * rounds to "$151", while 12.5 gives "$12.50".
     */
    private fun money(value: Double): String =
        if (value >= 100.0 || value == value.toLong().toDouble()) {
            String.format(Locale.US, "$%.0f", value)
        } else {
            String.format(Locale.US, "$%.2f", value)
        }

    private fun distanceLabel(context: Context, offer: HistoryOffersClient.Offer): String {
        val parts = buildList {
            // Each distance is given one decimal, so 2.345 shows as "2.3 mi pickup"; if both
            // distances are null, the result is the em dash.
            offer.pickupMiles?.let { add("${"%.1f".format(Locale.US, it)} mi pickup") }
            offer.tripMiles?.let { add("${"%.1f".format(Locale.US, it)} mi trip") }
        }
        return if (parts.isEmpty()) context.getString(R.string.history_detail_em_dash) else parts.joinToString(" · ")
    }
}
