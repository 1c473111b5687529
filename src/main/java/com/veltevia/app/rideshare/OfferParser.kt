package com.veltevia.app.rideshare

import kotlin.math.abs

/**
 * Pure offer-text extraction. No Android dependencies.
 *
 * Accepted shapes (matched in any order, real offer screens vary):
 *  - Uber full:  "Match  $18.29"  "Exclusive ride!"  "Priority Pickup"  "UberX"  "29 mins"  ".  5.4 mi"
 *                "Incl. $5.00 for priority pickup"  "Pro perk"  "Trip Radar"  "2 stops"
 *  - Uber lite:  "$18.93  27 mins (5.6 mi)  55 mins (12.5 mi)"
 *  - Lyft lite:  "$20.99  (12 mins (3.6 mi)) 30 mins (19.5 mi)  Uber XL"
 * Fares are lines leading with $ (or, failing that, any $ amount not next to $/hr text);
 * "+$5" add-on lines are skipped.
 * Each fare is paired with the pickup and trip legs that follow it; among plausible
 * candidates the one whose pickup leg comes last wins.
 */
object OfferParser {

    private const val BULLET_TOTAL_MIN_SLACK = 2.0
    private const val BULLET_TOTAL_MI_SLACK = 1.0
    private const val MIN_TRIP_MINUTES = 3.0
    private const val MAX_PLAUSIBLE_HOURLY = 150.0
    private const val MIN_TOTAL_MINUTES = 5.0

    // Dollar amount; whitespace may follow the $, as in "$ 15".
    private val FARE_RE = Regex("""\$\s*(\d+(?:\.\d{1,2})?)""")
    // Line must lead with $; "+$5" bonus lines don't match.
    private val LEADING_FARE_RE = Regex("""^\$\s*(\d+(?:\.\d{1,2})?)""")
    /**
     * Matches "/$5"-style rates and "$25/hr" amounts.
     */
    private val HOURLY_RE = Regex("""/\$\s*\d|\$\s*\d+(?:\.\d{1,2})?\s*/\s*hr""", RegexOption.IGNORE_CASE)
    private val QUEST_ONLY_RE = Regex(
        """^(?:earn|guarant\w*|quest|promo|complete|reward|challenge|streak|opportunity)\b""",
        RegexOption.IGNORE_CASE,
    )
    private val QUEST_CONTEXT_RE = Regex(
        """\b(earn|guarant\w*|quest|promo|reward|challenge|streak|opportunity|bonus\s*trips?|complete\s+\d)\b""",
        RegexOption.IGNORE_CASE,
    )
    private val ADDON_FARE_RE = Regex(
        """^\+?\s*\$|included for|priority\s+pickup|pro\s*perk|extra\s+for|tip\s+included""",
        RegexOption.IGNORE_CASE,
    )
    private val TIME_WITH_MI_RE = Regex(
        """(?:(\d+)\s*(?:hrs?|hours?)\s+)?(\d+)\s*mins?\s*([•·\u2022]|[(])\s*([\d.]+)\s*mi""",
        RegexOption.IGNORE_CASE,
    )
    private val ACTION_RE = Regex("""\b(match|accept)\b""", RegexOption.IGNORE_CASE)
    private val STOP_RE = Regex("""(\d+)\s*stops?""", RegexOption.IGNORE_CASE)
    private val ADDRESSISH_RE = Regex("""\b(rd|dr|st|ave|blvd|ln|pl|way|ct|cir|hwy|pkwy|street|road|drive|avenue)\b|&|,""",
        RegexOption.IGNORE_CASE)
    private val PRODUCT_RE = Regex(
        """\b(uber\s*x(?:l)?(?:\s*priority)?|uber\s*comfort|uber\s*black|uber\s*pet|uber\s*green|comfort|xl|lyft(?:\s*xl)?|priority)\b""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * end is the index of the last character, not one past it.
     */
    private data class Span(val start: Int, val end: Int)
    private data class FareHit(val dollars: Double, val span: Span)
    private data class TimeHit(val minutes: Double, val miles: Double, val span: Span, val parenLeg: Boolean)

    private data class Cand(
        val fare: Double,
        val pickup: TimeHit,
        val trip: TimeHit,
        val fareEnd: Int,
    )

    fun parse(platformHint: TripOffer.Platform?, texts: List<String>): TripOffer? {
        val lines = texts.map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return null
        // Spans from every regex are offsets into this one joined string.
        val blob = lines.joinToString("\n") // one string so all offsets share one space

        val fareHits = fareHits(blob)
        if (fareHits.isEmpty()) return null

        // minute/mile legs anywhere in the text
        val times = timeHits(blob)
        // A pickup and a trip leg are both required.
        if (times.size < 2) return null

        // The first Match/Accept button after the first fare (a "Match" label may lead the fare);
        // fares after it are skipped.
        val action = ACTION_RE.find(blob, fareHits.first().span.end + 1)
        val actionStart = action?.range?.first

        val cands = mutableListOf<Cand>()
        for (f in fareHits) {
            // Only legs starting strictly after the fare's last character can pair with it.
            val after = times.filter { it.span.start > f.span.end }
            val pair = pickPickupTripLegs(after) ?: continue
            // Fares starting after that Match/Accept are dropped even when they have legs.
            if (actionStart != null && f.span.start > actionStart) continue
            val totalMin = pair.first.minutes + pair.second.minutes
            val trip = pair.second
            // Legs are at least 1 minute each, so totalMin is never zero. For example, $18.93 over
            // 27 + 55 minutes gives 18.93 / 82 * 60 ≈ $13.85/hr.
            val perHr = f.dollars / totalMin * 60.0
            if (trip.minutes < MIN_TRIP_MINUTES || totalMin < MIN_TOTAL_MINUTES || perHr > MAX_PLAUSIBLE_HOURLY) continue
            cands.add(Cand(f.dollars, pair.first, pair.second, f.span.end))
        }
        if (cands.isEmpty()) return null

        // Candidates with identical legs collapse to one fare; across groups, the one whose pickup
        // leg starts latest wins.
        val pick = cands
            .groupBy { "${it.pickup.minutes}|${it.trip.minutes}|${it.pickup.miles}|${it.trip.miles}" }
            .map { (_, g) -> preferOfferFare(g) }
            .maxBy { it.pickup.span.start }

        val pickupAddr = addressAfter(lines, blob, pick.pickup.span.end, pick.trip.span.start)
        val dropoffAddr = addressAfter(lines, blob, pick.trip.span.end,
            actionStart ?: blob.length)
        // Takes the first stop count anywhere in the text, not only within the chosen offer.
        val stops = STOP_RE.find(blob)?.groupValues?.getOrNull(1)?.toIntOrNull()
        val product = PRODUCT_RE.find(blob)?.value?.trim()?.replace(Regex("\\s+"), " ")
        val exclusive = blob.contains("exclusive", ignoreCase = true)
        // The note is the first line mentioning included, incl. or bonus together with a $.
        val bonusLine = lines.firstOrNull {
            (it.contains("included", true) || it.contains("incl.", true) || it.contains("bonus", true))
                && it.contains("$")
        }

        // A null platform discards the whole offer, even with a valid fare and legs.
        val platform = resolvePlatform(platformHint, blob, product) ?: return null
        return TripOffer(
            platform = platform,
            fareDollars = pick.fare,
            pickupMinutes = pick.pickup.minutes,
            tripMinutes = pick.trip.minutes,
            pickupMiles = pick.pickup.miles,
            tripMiles = pick.trip.miles,
            pickupAddress = pickupAddr,
            dropoffAddress = dropoffAddr,
            stops = stops,
            product = product,
            exclusive = exclusive,
            note = bonusLine,
        )
    }

    private fun resolvePlatform(hint: TripOffer.Platform?, blob: String, product: String?): TripOffer.Platform? {
        // Explicit product name wins.
        val p = product?.lowercase()?.trim().orEmpty()
        // A product starting with lyft or uber decides the platform before any phrase scoring.
        if (p.startsWith("lyft")) return TripOffer.Platform.LYFT
        if (p.startsWith("uber")) return TripOffer.Platform.UBER
        // Otherwise score platform-specific phrases.
        var lyft = 0
        var uber = 0
        if (Regex("""\bturbo\s*zone\b""", RegexOption.IGNORE_CASE).containsMatchIn(blob)) lyft += 2
        if (Regex("""\breject\s+ride\b""", RegexOption.IGNORE_CASE).containsMatchIn(blob)) lyft += 2
        if (Regex("""\bin\s+bonuses\b""", RegexOption.IGNORE_CASE).containsMatchIn(blob)) lyft += 2
        if (Regex("""\blyft\b""", RegexOption.IGNORE_CASE).containsMatchIn(blob)) lyft += 1
        if (Regex("""\buber\s*x\b""", RegexOption.IGNORE_CASE).containsMatchIn(blob)) uber += 2
        if (Regex("""\btrip\s*radar\b""", RegexOption.IGNORE_CASE).containsMatchIn(blob)) uber += 2
        if (Regex("""\bpriority\s+pickup\b""", RegexOption.IGNORE_CASE).containsMatchIn(blob)) uber += 1
        if (Regex("""\bpro\s*perk\b""", RegexOption.IGNORE_CASE).containsMatchIn(blob)) uber += 1
        if (Regex("""\bexclusive\b""", RegexOption.IGNORE_CASE).containsMatchIn(blob)) uber += 1
        if (lyft > uber) return TripOffer.Platform.LYFT
        if (uber > lyft) return TripOffer.Platform.UBER
        // A tie, including 0 to 0, returns the hint, which may be null.
        return hint // ambiguous: fall back to the hint
    }

    /**
     * First line between the two positions that looks like an address
     * (street suffix, "&" or ",") and is not a fare, leg, stop or button line.
     */
    private fun addressAfter(lines: List<String>, blob: String, fromPos: Int, untilPos: Int): String? {
        var pos = 0
        for (line in lines) {
            // Walks the lines in blob order; pos skips past each match plus its newline, so
            // duplicate lines map to successive occurrences.
            val i = blob.indexOf(line, pos)
            if (i < 0) continue
            pos = i + line.length + 1
            // The window is half-open: fromPos is included and untilPos is not.
            if (i < fromPos || i >= untilPos) continue
            if (TIME_WITH_MI_RE.containsMatchIn(line)) continue
            if (FARE_RE.containsMatchIn(line)) continue
            if (STOP_RE.containsMatchIn(line)) continue
            if (ACTION_RE.containsMatchIn(line)) continue
            // Lines shorter than 8 or longer than 80 characters are not taken as addresses.
            if (line.length !in 8..80) continue
            if (!ADDRESSISH_RE.containsMatchIn(line)) continue
            if (line.contains("verified", ignoreCase = true)) continue
            if (line.contains("sharing screen", ignoreCase = true)) continue
            return line
        }
        return null
    }

    /**
     * Among candidates with identical legs, take the fare ending last. If that is a
     * whole-dollar amount of $15 or more and some candidate has cents, take the
     * last-ending candidate with cents instead.
     */
    private fun preferOfferFare(group: List<Cand>): Cand {
        val lastEnding = group.maxBy { it.fareEnd } // fare ending last in the text
        val withCents = group.filter { fareHasCents(it.fare) }
        // Example: $20 ends last but $18.29 also appears, so the $18.29 candidate is returned.
        if (!fareHasCents(lastEnding.fare) && lastEnding.fare >= 15 && withCents.isNotEmpty())
            return withCents.maxBy { it.fareEnd }
        return lastEnding
    }

    private fun fareHasCents(fare: Double): Boolean {
        // Rounds rather than truncates, so a product landing just below a whole number still
        // yields the right cent count.
        val cents = Math.rint(fare * 100).toLong()
        return cents % 100 > 0
    }

    /**
     * Prefer one fare per surface line whose text leads with $ (real offer fares).
     * "+$5.00 included for priority pickup" leads with + — skip it.
     * If no line qualifies, fall back to any $ amount not near $/hr text.
     */
    private fun fareHits(blob: String): List<FareHit> {
        val out = mutableListOf<FareHit>()
        val lines = blob.split("\n")
        var lineOffset = 0
        for ((idx, line) in lines.withIndex()) {
            val lineStart = lineOffset
            // Adds 1 for the newline that joinToString put between lines.
            lineOffset += line.length + 1
            val t = line.trim()
            if (t.isEmpty()) continue
            if (HOURLY_RE.containsMatchIn(t)) continue
            if (t.contains("/hr", ignoreCase = true)) continue
            if (QUEST_ONLY_RE.containsMatchIn(t)) continue
            val prevT = lines.getOrNull(idx - 1)?.trim().orEmpty()
            val nextT = lines.getOrNull(idx + 1)?.trim().orEmpty()
            if (isQuestDollarLine(t, prevT, nextT)) continue
            if (t.startsWith("+")) continue
            if (ADDON_FARE_RE.containsMatchIn(t) && !LEADING_FARE_RE.containsMatchIn(t)) continue
            val m = LEADING_FARE_RE.find(t) ?: continue
            val amt = m.groupValues[1].toDoubleOrNull() ?: continue
            // Amounts outside $1–$500 are ignored.
            if (amt !in 1.0..500.0) continue
            val start = lineStart + line.indexOf(m.value)
            // Span end is inclusive, the index of the last matched character.
            out.add(FareHit(amt, Span(start, start + m.value.length - 1)))
        }
        // The fallback runs only when no line leads with $.
        if (out.isEmpty()) {
            for (m in FARE_RE.findAll(blob)) {
                // Skips "+$5"-style add-ons even when they sit mid-line.
                if (m.range.first > 0 && blob[m.range.first - 1] == '+') continue
                // Looks 12 characters either side, clamped to the blob, for $/hr text.
                val a = (m.range.first - 12).coerceAtLeast(0)
                val b = (m.range.last + 12).coerceAtMost(blob.length - 1)
                val ctx = blob.substring(a, b + 1)
                if (HOURLY_RE.containsMatchIn(ctx) || ctx.contains("/hr", ignoreCase = true)) continue
                val amt = m.groupValues[1].toDoubleOrNull() ?: continue
                if (amt !in 1.0..500.0) continue
                out.add(FareHit(amt, Span(m.range.first, m.range.last)))
            }
        }
        return out
    }

    /**
     * Bare whole-dollar "$N" rows next to quest wording, e.g. "$ 15" + "Earn $100 to unlock...".
     * Amounts with cents such as "$9.93" are never treated as quests.
     */
    private fun isQuestDollarLine(
        line: String,
        prevLine: String,
        nextLine: String,
    ): Boolean {
        // Only bare whole-dollar lines qualify; ".00" or ".0" still counts as whole.
        if (!Regex("""^\$\s*\d+(?:\.0{1,2})?$""").matches(line)) return false
        // At the first or last line the missing neighbor is empty, so only one side is checked.
        val neighbors = "$prevLine $nextLine"
        return QUEST_CONTEXT_RE.containsMatchIn(neighbors) || QUEST_ONLY_RE.containsMatchIn(neighbors)
    }

    private fun timeHits(blob: String): List<TimeHit> {
        val out = mutableListOf<TimeHit>()
        for (m in TIME_WITH_MI_RE.findAll(blob)) {
            val hrs = m.groupValues[1].toDoubleOrNull() ?: 0.0
            val mins = m.groupValues[2].toDoubleOrNull() ?: continue
            val sep = m.groupValues[3]
            val mi = m.groupValues[4].toDoubleOrNull() ?: continue
            // "1 hr 5 mins (20 mi)" gives 65 minutes.
            val min = 60.0 * hrs + mins
            // Legs outside 1–480 minutes or 0.1–500 miles are dropped.
            if (min !in 1.0..480.0 || mi !in 0.1..500.0) continue
            out.add(TimeHit(min, mi, Span(m.range.first, m.range.last), parenLeg = sep == "("))
        }
        return out
    }

    /**
     * Two parenthesized legs win. Otherwise a leading total leg is skipped when it
     * matches the sum of the next two; failing that, the first two legs are used.
     */
    private fun pickPickupTripLegs(after: List<TimeHit>): Pair<TimeHit, TimeHit>? {
        if (after.size < 2) return null
        val parens = after.filter { it.parenLeg }
        // Lyft lite shows "(12 mins (3.6 mi)) 30 mins (19.5 mi)": both legs are parenthesized, so
        // the first two such legs are taken.
        if (parens.size >= 2) return parens[0] to parens[1]
        skipBulletTotalWhenSumMatches(after)?.let { return it }
        return after[0] to after[1]
    }

    private fun skipBulletTotalWhenSumMatches(after: List<TimeHit>): Pair<TimeHit, TimeHit>? {
        // Needs total, pickup and trip legs, all bullet-separated.
        if (after.size < 3) return null
        val total = after[0]
        val pickup = after[1]
        val trip = after[2]
        if (total.parenLeg || pickup.parenLeg || trip.parenLeg) return null
        val sumMin = pickup.minutes + trip.minutes
        val sumMi = pickup.miles + trip.miles
        // Example: a total of "82 mins • 18.1 mi" followed by 27 min / 5.6 mi and 55 min / 12.5 mi
        // sums exactly, so the total leg is dropped.
        if (abs(total.minutes - sumMin) > BULLET_TOTAL_MIN_SLACK) return null
        if (abs(total.miles - sumMi) > BULLET_TOTAL_MI_SLACK) return null
        return pickup to trip
    }
}
