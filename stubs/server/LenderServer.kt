// Stand-in lender server for this app: it replaces the real lender API (which can't be had here)
// with a small working server on 127.0.0.1. Every reply is computed from the request and the
// in-memory state (State.kt). No SMS or mail leaves this machine: the phone codes and temporary
// passwords are written to its log instead.
package lenderstub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorlavo.aminika.utils.Api
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

class Fail(val code: Int, msg: String, val body: Any? = null) : Exception(msg)

class Reply(val code: Int, val body: Any?)

class Req(val p: List<String>, val query: Map<String, String>, val form: Map<String, String>, val json: JsonObject, val auth: String) {
    var user: User? = null
    val me get() = user!!
    fun q(k: String) = query[k] ?: ""
    fun b(k: String): String = json.get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
}

class LenderServer(port: Int = 0) {
    val state = LenderState()
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    var clientId: String = System.getProperty("lender.clientId", Api.CLIENT_ID)
    var clientSecret: String = System.getProperty("lender.clientSecret", Api.CLIENT_SECRET)
    var appVersions: List<String> = System.getProperty("lender.appVersions", "1.0").split(",")
    var jwtSecret: String = System.getProperty("lender.jwtSecret", "lender-stand-in-secret")
    var tokenSeconds: Long = System.getProperty("lender.tokenSeconds", "3600").toLong()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl get() = "http://127.0.0.1:${http.address.port}/"
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val zone = ZoneId.of("Africa/Nairobi")
    private class Route(val verb: String, val path: List<String>, val auth: Int, val fn: (Req) -> Reply)
    private val routes = mutableListOf<Route>()

    fun start() = http.start()

    fun log(line: String) {
        println(line)
        log.add(line)
    }

    // ---- plumbing ----

    private fun route(verb: String, path: String, auth: Int, fn: (Req) -> Reply) {
        routes += Route(verb, path.split("/"), auth, fn)
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(state) { dispatch(ex) }
        } catch (f: Fail) {
            Reply(f.code, f.body ?: mapOf("api_code" to f.code, "api_code_description" to f.message))
        } catch (e: Exception) {
            log("error: $e")
            Reply(503, mapOf("api_code" to 503, "api_code_description" to "System error: $e"))
        }
        val bytes = gson.toJson(reply.body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        log("${ex.requestMethod} ${ex.requestURI} -> ${reply.code}")
    }

    private fun form(s: String) = s.split("&").filter { it.isNotEmpty() }
        .associate { it.substringBefore("=").let(::dec) to it.substringAfter("=", "").let(::dec) }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun dispatch(ex: HttpExchange): Reply {
        val segs = ex.requestURI.rawPath.removePrefix("/").split("/").map { dec(it.replace("+", "%2B")) }
        val route = routes.firstOrNull { r ->
            r.verb == ex.requestMethod && r.path.size == segs.size && r.path.indices.all { r.path[it] == "{}" || r.path[it] == segs[it] }
        } ?: throw Fail(404, "No such path.")
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val isForm = route.auth == BASIC  // the two OAuth calls are form posts, the rest send JSON
        val json = try {
            if (isForm || text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            throw Fail(400, "Bad request body.")
        }
        val req = Req(route.path.indices.filter { route.path[it] == "{}" }.map { segs[it] }, form(ex.requestURI.rawQuery ?: ""),
            if (isForm) form(text) else emptyMap(), json, ex.requestHeaders.getFirst("Authorization") ?: "")
        if (route.auth == BASIC && req.auth != "Basic " + Base64.getEncoder().encodeToString("$clientId:$clientSecret".toByteArray()))
            throw Fail(401, "", mapOf("error" to "invalid_client", "error_description" to "Bad client credentials"))
        if (route.auth == ANY || route.auth == USER) {
            val t = state.tokens[req.auth.removePrefix("Bearer ")]
            if (!req.auth.startsWith("Bearer ") || t == null || t.expires < System.currentTimeMillis() || (t.userId == null && route.auth == USER))
                throw Fail(401, "Invalid or expired token.")
            req.user = state.users.firstOrNull { it.id == t.userId }
        }
        return route.fn(req)
    }

    private fun ok(data: Any? = null, desc: String = "Success") =
        Reply(200, mapOf("api_code" to 1010, "api_code_description" to desc, "data" to data))

    private fun <T> page(r: Req, all: List<T>, notFound: String? = null): List<T> {
        val p = maxOf(r.q("page").toIntOrNull() ?: 1, 1)
        val size = r.q("size").toIntOrNull()?.takeIf { it > 0 } ?: 20
        if (notFound != null && p == 1 && all.isEmpty()) throw Fail(404, notFound)
        return all.drop((p - 1) * size).take(size)
    }

    private fun self(r: Req, userId: String) {
        if (userId != "${r.me.id}") throw Fail(404, "User not found.")
    }

    private fun mine(r: Req, id: String) =
        state.customers.firstOrNull { "${it.id}" == id && it.userId == r.me.id } ?: throw Fail(404, "Customer not found.")

    private fun loanOf(r: Req, number: String) =
        state.loans.firstOrNull { it.userId == r.me.id && it.transaction_number == number && number != "" } ?: throw Fail(404, "Loan not found.")

    private fun ref(list: List<Ref>, id: String) = list.firstOrNull { it.id == id } ?: throw Fail(400, "Unknown id '$id'.")

    private fun num(s: String) = s.trim().toIntOrNull() ?: 0

    private fun money(s: String): BigDecimal =
        if (s.isBlank()) BigDecimal.ZERO else s.trim().toBigDecimalOrNull() ?: throw Fail(400, "Bad amount '$s'.")

    private fun fmt(d: BigDecimal) = d.setScale(2, RoundingMode.HALF_UP).toPlainString()

    /** yyyy-M-d or yyyy-MM-dd, stored padded. */
    private fun day(s: String) = if (s.isBlank()) "" else try {
        LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern("yyyy-M-d")).toString()
    } catch (e: Exception) {
        throw Fail(400, "Bad date '$s'.")
    }

    private fun now() = LocalDateTime.now(zone).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))

    private fun push(userId: Int, category: String, content: Map<String, Any?>) {
        state.outbox += Push(userId, mapOf("notification_category" to category, "content" to gson.toJson(content)))
    }

    // ---- tokens ----

    private fun claim(u: User): Map<String, Any?> {
        val b = u.business ?: emptyMap()
        fun g(k: String) = b[k] ?: ""
        val named = g("business_type_id") == "3"
        return linkedMapOf(
            "id" to u.id, "first_name" to (if (named) g("first_name") else ""), "last_name" to (if (named) g("last_name") else ""),
            "other_name" to (if (named) g("other_name") else ""), "username" to u.username, "phone_number" to u.phone_number,
            "email_address" to u.email_address, "reset_password" to u.reset_password, "is_locked" to u.is_locked,
            "is_enabled" to u.is_enabled, "business_profile_added" to (u.business != null), "locked_until" to "",
            "password_attempts" to "${u.password_attempts}", "business_name" to g("registered_name").ifEmpty { g("trading_name") }, "trading_name" to g("trading_name"),
            "user_number" to u.user_number, "number" to g("number"), "line_of_business" to g("business_line"),
            "county" to g("county"), "business_type" to g("business_type_id"), "identity_type_id" to g("identity_type_id"),
            "country_id" to g("country_id"), "contact_phone" to mapOf("number" to g("contact_phone").ifEmpty { u.phone_number }),
            "contact_person" to g("contact_person"), "location" to g("location"),
            "postal_address" to (if (g("postal_address").isEmpty()) null
                else mapOf("number" to g("postal_address"), "code" to g("postal_code"), "town" to g("town"))),
            "app_versions" to appVersions)
    }

    private fun jwt(u: User, exp: Long): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = enc.encodeToString(gson.toJson(mapOf("user" to claim(u), "exp" to exp / 1000, "jti" to UUID.randomUUID().toString())).toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtSecret.toByteArray(), "HmacSHA256")) }
        return "$head.$body." + enc.encodeToString(mac.doFinal("$head.$body".toByteArray()))
    }

    private fun issue(userId: Int?): Pair<String, Long> {
        val exp = System.currentTimeMillis() + tokenSeconds * 1000
        val token = if (userId == null) UUID.randomUUID().toString() else jwt(state.users.first { it.id == userId }, exp)
        state.tokens[token] = Token(userId, exp)
        return token to exp
    }

    // ---- records sent back ----

    private fun fullName(c: Customer) = c.name.ifBlank { listOf(c.first_name, c.other_name, c.last_name).filter { it.isNotBlank() }.joinToString(" ") }

    private fun customerJson(c: Customer) = linkedMapOf(
        "id" to "${c.id}", "verification_score" to c.verification_score, "identity_verified" to c.identity_verified,
        "number" to c.number, "identity_type_id" to c.identity_type_id, "first_name" to c.first_name, "last_name" to c.last_name,
        "other_name" to c.other_name, "name" to c.name, "business_name" to c.business_name, "entity_type" to c.entity_type,
        "row_comment" to "", "phone_number" to c.phone_number, "image" to "",
        "transactions" to state.loans.filter { it.clientId == c.id }.reversed().map {
            mapOf("transaction_number" to it.transaction_number, "transaction_type" to it.transaction_type,
                "collection_status" to it.collection_status, "transaction_infos" to it.infos)
        })

    private fun loanJson(l: Loan): Map<String, Any?> {
        val c = state.customers.firstOrNull { it.id == l.clientId }
        return linkedMapOf("id" to "${l.id}",
            "client" to mapOf("id" to "${l.clientId}", "first_name" to (c?.first_name ?: ""), "last_name" to (c?.last_name ?: ""),
                "other_name" to (c?.other_name ?: ""), "number" to (c?.number ?: ""), "business_name" to (c?.business_name ?: ""),
                "identity_type_id" to (c?.identity_type_id ?: "")),
            "transaction_number" to l.transaction_number, "transaction_type" to l.transaction_type,
            "transaction_description" to l.transaction_description, "collection_status" to l.collection_status,
            "transaction_infos" to l.infos)
    }

    private fun txnJson(t: ServiceTxn): Map<String, Any?> {
        val s = state.services.first { it.id == t.serviceId }
        return linkedMapOf("reference_number" to t.reference_number, "created_at" to t.created_at, "client_name" to t.client_name,
            "client" to t.client, "service" to mapOf("id" to s.id, "fee" to "${s.fee}", "code" to s.code, "name" to s.name),
            "status" to mapOf("id" to t.statusId, "name" to ref(state.txnStatuses, t.statusId).name), "response" to t.response)
    }

    private fun matches(c: Customer, s: String) =
        listOf(c.name, c.first_name, c.last_name, c.other_name, c.business_name, c.number).any { it.contains(s, true) }

    // ---- calls that change records ----

    private fun fillCustomer(r: Req, c: Customer): Reply {
        if (state.customers.any { it !== c && it.userId == r.me.id && it.identity_type_id == r.b("identity_type_id") && it.number == r.b("number") })
            throw Fail(409, "Customer details exist.")
        c.identity_type_id = r.b("identity_type_id"); c.number = r.b("number"); c.first_name = r.b("first_name")
        c.last_name = r.b("last_name"); c.other_name = r.b("other_name"); c.name = r.b("name")
        c.business_name = r.b("business_name"); c.entity_type = r.b("business_type_id")
        c.phone_number = r.b("phone_number"); c.contact_person = r.b("contact_person")
        if (c !in state.customers) state.customers += c
        state.lastClient[r.me.id] = c.id
        return ok(mapOf("id" to "${c.id}", "user" to mapOf("id" to r.me.id)))
    }

    /** The current-state record of a loan from the 17 keys of the add/update loan calls. */
    private fun loanInfos(r: Req, id: String, loanId: Int) = Infos(id, "$loanId", day(r.b("transaction_date")), day(r.b("loan_end_date")),
        r.b("currency_id"), fmt(money(r.b("loan_amount"))), fmt(money(r.b("current_balance"))), fmt(money(r.b("overdue_amount"))),
        day(r.b("installment_due_date")), r.b("loan_status_id"), now(), r.b("days_in_arrears"), fmt(money(r.b("installment_amount"))),
        r.b("instalments_in_arrears"), fmt(money(r.b("next_instalment_amount"))), day(r.b("installment_due_date")),
        ref(state.frequencies, r.b("repayment_frequency")), ref(state.loanStatuses, r.b("loan_status_id")))

    private fun fillLoan(r: Req, l: Loan): Reply {
        val number = r.b("transaction_number").ifEmpty { l.transaction_number.ifEmpty { "LN${l.id}" } }
        if (state.loans.any { it !== l && it.userId == r.me.id && it.transaction_number == number })
            throw Fail(409, "Transaction number exist.")
        val infos = loanInfos(r, l.infos.firstOrNull()?.id ?: "${state.nextId()}", l.id)
        l.transaction_number = number; l.transaction_type = r.b("loan_type_id")
        l.transaction_description = r.b("transaction_description"); l.loan_duration = r.b("loan_duration")
        if (l.infos.isEmpty()) l.infos += infos else l.infos[0] = infos
        if (l !in state.loans) state.loans += l
        return ok(desc = "Loan saved.")
    }

    private fun repayment(r: Req): Reply {
        val l = loanOf(r, r.p[0])
        val last = l.infos[0]
        val status = ref(state.loanStatuses, r.b("loan_status_id"))
        val paid = money(r.b("installment_amount"))
        val balance = if (status.id == "3") BigDecimal.ZERO else maxOf(money(last.current_balance) - paid, BigDecimal.ZERO)
        val date = day(r.b("transaction_date")).ifEmpty { LocalDate.now(zone).toString() }
        l.infos.add(0, last.copy(id = "${state.nextId()}", instalments_amount = fmt(paid), current_balance = fmt(balance),
            status_id = status.id, status = status, days_in_arrears = r.b("days_in_arrears").ifEmpty { last.days_in_arrears },
            next_instalment_date = day(r.b("installment_date")).ifEmpty { last.next_instalment_date },
            status_date = date + now().substring(10)))
        return ok(desc = "Repayment saved.")
    }

    private fun stats(r: Req): Reply {
        self(r, r.p[0])
        val all = state.loans.filter { it.userId == r.me.id }.map { it.infos[0] }
        val today = LocalDate.now(zone)
        fun date(i: Infos) = try { LocalDate.parse(i.transaction_date) } catch (e: Exception) { null }
        fun sum(l: List<Infos>, f: (Infos) -> String) = fmt(l.fold(BigDecimal.ZERO) { s, i -> s + money(f(i)) })
        fun count(l: List<Infos>, vararg st: String) = "${l.count { it.status_id in st }}"
        val months = (5 downTo 0).map { k ->
            val start = today.withDayOfMonth(1).minusMonths(k.toLong())
            val end = start.plusMonths(1).minusDays(1)
            val inMonth = all.filter { d -> date(d)?.let { it >= start && it <= end } == true }
            mapOf("loans_count" to "${inMonth.size}", "monthly_loans_value" to sum(inMonth) { it.loan_amount },
                "performing_loans_count" to count(inMonth, "1", "3"), "non_performing_loans_count" to count(inMonth, "2", "4"),
                "month_starting_on" to "$start", "month_ending_on" to "$end")
        }
        return ok(linkedMapOf(
            "loan_book_value" to sum(all) { it.loan_amount },
            "overdue_loans_value" to sum(all.filter { it.status_id == "2" }) { it.current_balance },
            "today_loans_value" to sum(all.filter { date(it) == today }) { it.loan_amount },
            "weekly_loans_value" to sum(all.filter { d -> date(d)?.let { it > today.minusDays(7) && it <= today } == true }) { it.loan_amount },
            "monthly_loans_value" to sum(all.filter { d -> date(d)?.let { it.year == today.year && it.month == today.month } == true }) { it.loan_amount },
            "active_loans_count" to count(all, "1", "2"), "performing_loans_count" to count(all, "1", "3"),
            "non_performing_loans_count" to count(all, "2", "4"), "monthly_stats" to months))
    }

    private fun topUp(r: Req): Reply {
        val amount = r.b("amount").trim().toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: throw Fail(400, "Invalid amount.")
        val channel = r.b("payment_channel")
        if (channel != "STK_PUSH" && channel !in state.paybills) throw Fail(400, "Unknown payment channel.")
        val u = state.users.firstOrNull { it.user_number == r.b("user_number") } ?: throw Fail(404, "Unknown account number.")
        // The stub credits the wallet and pushes the new balance at once, while a real M-Pesa STK
        // push or paybill payment moves money only after the payer completes it on the phone.
        u.wallet += amount
        val a = fmt(amount)
        push(u.id, "2", mapOf("amount" to a, "user_number" to u.user_number, "balance" to fmt(u.wallet)))
        if (channel == "STK_PUSH") return ok(desc = "Enter your M-Pesa PIN to complete payment of KES $a.")
        val paybill = state.paybills.getValue(channel)
        return ok(mapOf("channel_name" to channel, "paybill" to paybill, "account" to u.user_number, "amount" to a,
            "text" to "Pay KES $a to $paybill, account ${u.user_number}."), "Follow the $channel instructions.")
    }

    /** Call 40: charge the fee, compute the result from every lender's records, store it and queue its push. */
    private fun serviceRequest(r: Req): Reply {
        val me = r.me
        val svc = state.services.firstOrNull { it.id == r.b("service_id") } ?: throw Fail(404, "Unknown service.")
        val own = r.b("client_id").let { if (it == "" || it == "0") null else mine(r, it) }
        if (me.wallet < svc.fee.toBigDecimal()) {
            val balance = me.wallet.setScale(0, RoundingMode.DOWN).toInt()
            throw Fail(402, "", mapOf("api_code" to 402, "api_code_description" to "Insufficient funds.",
                "data" to mapOf("deficit" to svc.fee - balance, "fee" to svc.fee, "wallet_balance" to balance)))
        }
        me.wallet -= svc.fee.toBigDecimal()
        val number = r.b("identity_number")
        val subjects = state.customers.filter { it.number == number }.sortedBy { it.id }
        val registry = subjects.firstOrNull()
        val clientName = (own ?: registry)?.let(::fullName) ?: ""
        val idType = own?.identity_type_id ?: r.b("identity_type_id")
        val loans = state.loans.filter { l -> subjects.any { it.id == l.clientId } }
        val all = loans.flatMap { it.infos }
        val avg = if (all.isEmpty()) null else Math.round(all.map { num(it.days_in_arrears) }.average()).toInt()
        val result = linkedMapOf<String, Any?>()
        var status = "9"
        when (svc.id) {
            "1" -> if (registry == null) status = "8" else {
                fun words(c: Customer) = fullName(c).lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.toSet()
                val reg = words(registry)
                val score = own?.let { if (reg.isEmpty()) "0" else "${100 * reg.count { w -> w in words(it) } / reg.size}" } ?: ""
                result += mapOf("surname_name" to registry.last_name, "first_name" to registry.first_name,
                    "last_name" to registry.last_name, "other_name" to registry.other_name, "name_similarity_score" to score,
                    "gender" to "", "citizenship" to when (registry.identity_type_id) { "2", "4" -> "Kenyan"; "3", "5" -> "Foreign"; else -> "" })
                own?.apply { identity_verified = true; verification_score = score }
            }
            "2" -> result += mapOf("default_status" to when {
                registry == null -> "001"
                loans.isEmpty() -> "002"
                loans.any { it.infos[0].status_id in listOf("2", "4") || num(it.infos[0].days_in_arrears) > 0 } -> "004"
                loans.any { l -> l.infos.drop(1).any { it.status_id == "2" || num(it.days_in_arrears) > 0 } } -> "005"
                else -> "003"
            }, "client_name" to clientName)
            "3" -> {
                val w = loans.count { it.infos[0].status_id == "4" }
                val o = loans.count { it.infos[0].status_id == "2" }
                val score = avg?.let { (850 - 5 * it - 100 * w - 50 * o).coerceIn(200, 900) }
                    ?.let { if (idType == "6" || idType == "17") Math.round(it / 10.0).toInt() else it }
                result += mapOf("metro_score" to score?.toString(), "client_name" to clientName)
            }
            else -> result += mapOf("ppi_score" to avg?.let { "M${minOf(9, maxOf(0, it - 1) / 10 + 1)}" },
                "average_late_days" to avg?.toString(), "client_name" to clientName)
        }
        val reference = "REF%06d".format(state.nextId())
        val client = linkedMapOf("id" to (own?.id?.toString() ?: "0"), "number" to number, "identity_type_id" to idType,
            "first_name" to (own?.first_name ?: ""), "last_name" to (own?.last_name ?: ""), "other_name" to (own?.other_name ?: ""),
            "name" to clientName, "business_name" to (own?.business_name ?: ""), "phone_number" to (own?.phone_number ?: r.b("phone_number")))
        val response = if (status != "9") null else
            listOf("first_name", "last_name", "other_name", "surname_name", "gender", "citizenship", "name_similarity_score",
                "default_status", "client_name", "metro_score", "ppi_score", "average_late_days")
                .associateWith { result[it] } + ("client" to mapOf("name" to clientName))
        state.transactions += ServiceTxn(me.id, reference, now(), clientName, client, svc.id, status, response)
        val content = linkedMapOf<String, Any?>("identity_type_id" to idType, "service_id" to svc.id, "identity_number" to number,
            "name" to clientName, "consented" to true)
        if (status == "8") {
            content["result"] = mapOf("message" to "${svc.name}: no record found for identity number $number.")
        } else {
            if (svc.id == "4") content["client_name"] = result.remove("client_name")
            if (svc.id != "1") result["reference_number"] = reference
            content["result"] = result
        }
        push(me.id, if (status == "8") "7" else "1", content)
        return ok(mapOf("reference_number" to reference), "Request submitted.")
    }

    // ---- the routes, in the order of Api's calls, then the stub-only call ----

    init {
        http.createContext("/") { handle(it) }
        route("POST", "oauth/token", BASIC) { r ->
            if (r.form["grant_type"] != "password")
                throw Fail(400, "", mapOf("error" to "unsupported_grant_type", "error_description" to "Unsupported grant type"))
            val u = state.users.firstOrNull { it.username == r.form["username"] }
            if (u == null || u.password != r.form["password"]) {
                u?.let { it.password_attempts++ }
                throw Fail(400, "", mapOf("error" to "invalid_grant", "error_description" to "Bad credentials"))
            }
            u.password_attempts = 0
            val (token, _) = issue(u.id)
            Reply(200, mapOf("access_token" to token, "token_type" to "bearer", "expires_in" to tokenSeconds))
        }
        route("POST", "oauth/client-token", BASIC) { r ->
            if (r.form["grant_type"] != "client_credentials")
                throw Fail(400, "", mapOf("error" to "unsupported_grant_type", "error_description" to "Unsupported grant type"))
            Reply(200, mapOf("access_token" to issue(null).first, "token_type" to "bearer", "expires_in" to tokenSeconds))
        }
        route("PUT", "api/v1/users/{}/password/reset", ANY) { r ->
            val u = state.users.firstOrNull { it.username == r.p[0] } ?: throw Fail(404, "User not found.")
            val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
            u.password = (1..6).map { chars[Random.nextInt(chars.size)] }.joinToString("")
            u.reset_password = true
            log("reset password for ${u.username}: ${u.password}")
            ok(desc = "A temporary password has been sent to your phone.")
        }
        route("POST", "api/v1/phones/verification", ANY) { r ->
            val phone = r.b("value")
            if (state.users.any { it.phone_number == phone }) throw Fail(409, "Phone number exist.")
            val code = "%04d".format(Random.nextInt(10000))
            state.phoneCodes[phone] = PhoneCode(code)
            log("OTP for $phone: $code")
            ok(desc = "A verification code has been sent to $phone.")
        }
        route("POST", "api/v1/phones/verification/activate", ANY) { r ->
            val pc = state.phoneCodes[r.b("value")]
            if (pc == null || pc.code != r.b("code")) throw Fail(404, "Invalid code.")
            pc.verified = true
            ok(desc = "Phone number verified.")
        }
        route("POST", "api/v1/users", ANY) { r ->
            val phone = r.b("phone_number")
            if (state.phoneCodes[phone]?.verified != true) throw Fail(404, "Phone number not verified.")
            if (state.users.any { it.username == r.b("username") || it.phone_number == phone })
                throw Fail(409, "Phone number or username already exist.")
            state.users += User(state.nextId(), r.b("username"), r.b("password"), phone)
            ok(desc = "Account created.")
        }
        route("PUT", "api/v1/users/password", USER) { r ->
            if (r.b("old_password") != r.me.password) throw Fail(409, "Invalid password.")
            r.me.password = r.b("password")
            r.me.reset_password = false
            ok(desc = "Password changed.")
        }
        route("PUT", "api/v1/users/firebase-token", USER) { r ->
            r.me.firebase_token = r.b("token")
            ok(desc = "Token saved.")
        }
        for (verb in listOf("POST", "PUT")) route(verb, "api/v1/users/{}/business", USER) { r ->
            if (r.p[0] != "${r.me.id}") throw Fail(401, "Not your account.")
            if (state.users.any { it !== r.me && it.business?.get("number") == r.b("number") }) throw Fail(409, "Business number already used.")
            r.me.business = listOf("business_type_id", "registered_name", "trading_name", "identity_type_id", "number", "first_name",
                "last_name", "other_name", "business_line", "country_id", "county", "sub_county", "location", "contact_person",
                "contact_phone", "postal_address", "postal_code", "town").associateWith { r.b(it) }
            ok(desc = "Business profile saved.")
        }
        for ((path, list) in listOf("business-types" to state.businessTypes, "identity-types" to state.identityTypes,
                "lines-of-business" to state.linesOfBusiness, "countries" to state.countries, "counties" to state.counties,
                "loan-statuses" to state.loanStatuses, "loan-types" to state.loanTypes,
                "payment-frequencies" to state.frequencies, "currencies" to state.currencies))
            route("GET", "api/v1/configs/$path", USER) { ok(list) }
        route("GET", "api/v1/users/{}/clients", USER) { r ->
            self(r, r.p[0])
            ok(page(r, state.customers.filter { it.userId == r.me.id && matches(it, r.q("search")) }.reversed()).map(::customerJson))
        }
        route("GET", "api/v1/users/{}/clients/search", USER) { r ->
            self(r, r.p[0])
            ok(page(r, state.customers.filter { it.userId == r.me.id && matches(it, r.q("name")) }.reversed(), "No customer found.")
                .map(::customerJson))
        }
        route("GET", "api/v1/users/{}/clients/identity/{}", USER) { r ->
            self(r, r.p[0])
            val found = state.customers.filter { it.userId == r.me.id && it.number == r.p[1] }.reversed()
            if (found.isEmpty()) throw Fail(404, "No customer with that number.")
            ok(found.map(::customerJson))
        }
        route("GET", "api/v1/clients/{}/photos", USER) { r ->
            val c = mine(r, r.p[0])
            state.lastClient[r.me.id] = c.id  // the app reads the photo as it opens a customer
            if (c.photos.isEmpty()) throw Fail(404, "No photo.")
            ok(c.photos)
        }
        route("POST", "api/v1/clients", USER) { r ->
            fillCustomer(r, Customer(state.nextId(), r.me.id, r.b("identity_type_id"), r.b("number")))
        }
        route("PUT", "api/v1/clients/{}", USER) { r -> fillCustomer(r, mine(r, r.p[0])) }
        route("POST", "api/v1/clients/photos", USER) { r ->
            val c = mine(r, r.b("userClientId"))
            c.photos.add(0, Photo("${state.nextId()}", r.b("photo")))
            state.lastClient[r.me.id] = c.id
            ok(desc = "Photo saved.")
        }
        route("DELETE", "api/v1/clients/{}", USER) { r ->
            val c = mine(r, r.p[0])
            state.customers.remove(c)
            state.loans.removeAll { it.clientId == c.id }
            ok(desc = "Customer deleted.")
        }
        route("POST", "api/v1/clients/phones", USER) { r ->
            val phone = r.b("contact_phone")
            val list = state.customers.filter { it.userId == r.me.id }
            if (list.any { it.phone_number == phone || phone in it.contact_phones }) throw Fail(409, "Phone number exist.")
            val c = list.firstOrNull { it.id == state.lastClient[r.me.id] } ?: list.lastOrNull() ?: throw Fail(404, "No customer.")
            c.contact_phones += phone
            ok(desc = "Phone number added.")
        }
        route("GET", "api/v1/users/{}/loans", USER) { r ->
            self(r, r.p[0])
            ok(page(r, state.loans.filter { l ->
                l.userId == r.me.id && (r.q("status_id") == "" || l.infos[0].status.id == r.q("status_id")) &&
                    (r.q("name") == "" || state.customers.any { it.id == l.clientId && matches(it, r.q("name")) })
            }.reversed()).map(::loanJson))
        }
        route("GET", "api/v1/users/{}/loans/overdue", USER) { r ->
            self(r, r.p[0])
            ok(page(r, state.loans.filter { it.userId == r.me.id && it.infos[0].status.id == r.q("status_id") }
                .reversed().sortedByDescending { num(it.infos[0].days_in_arrears) }).map(::loanJson))
        }
        route("POST", "api/v1/clients/{}/loans", USER) { r ->
            val c = mine(r, r.p[0])
            fillLoan(r, Loan(state.nextId(), r.me.id, c.id, ""))
        }
        route("PUT", "api/v1/loans/{}", USER) { r -> fillLoan(r, loanOf(r, r.p[0])) }
        route("POST", "api/v1/loans/{}/repayments", USER, ::repayment)
        route("PUT", "api/v1/loans/{}/collection", USER) { r ->
            loanOf(r, r.p[0]).collection_status = "SENT"
            ok(desc = "Loan sent to collection.")
        }
        route("DELETE", "api/v1/loans/{}", USER) { r ->
            state.loans.remove(loanOf(r, r.p[0]))
            ok(desc = "Loan deleted.")
        }
        route("GET", "api/v1/users/{}/stats", USER, ::stats)
        route("GET", "api/v1/users/{}/wallet", USER) { r ->
            self(r, r.p[0])
            ok(mapOf("balance" to fmt(r.me.wallet)))
        }
        route("POST", "api/v1/wallet/topup", USER, ::topUp)
        route("GET", "api/v1/users/{}/transactions", USER) { r ->
            self(r, r.p[0])
            val statuses = r.q("status_ids").split(",").map { it.trim() }.filter { it.isNotEmpty() }
            ok(page(r, state.transactions.filter {
                it.userId == r.me.id && (r.q("client_id") == "" || it.client["id"] == r.q("client_id")) &&
                    (r.q("identity_number") == "" || it.client["number"] == r.q("identity_number")) &&
                    (r.q("service_id") == "" || it.serviceId == r.q("service_id")) && (statuses.isEmpty() || it.statusId in statuses)
            }.reversed(), "No transactions found.").map(::txnJson))
        }
        route("POST", "api/v1/services/requests", USER, ::serviceRequest)
        route("POST", "_stub/transactions/{}/status", NONE) { r ->
            val t = state.transactions.firstOrNull { it.reference_number == r.p[0] } ?: throw Fail(404, "No such transaction.")
            t.statusId = ref(state.txnStatuses, r.b("status_id")).id
            if (t.statusId != "9") t.response = null
            // The customer declining consent is the one status change the lender is told of by push.
            if (t.statusId == "10") push(t.userId, "6", linkedMapOf("identity_type_id" to t.client["identity_type_id"],
                "service_id" to t.serviceId, "identity_number" to t.client["number"], "name" to t.client_name, "consented" to false,
                "result" to mapOf("message" to "${t.client_name} declined consent to request ${t.reference_number}.")))
            ok(desc = "Status set.")
        }
    }

    companion object {
        const val BASIC = 0
        const val ANY = 1
        const val USER = 2
        const val NONE = 3
    }
}

/** Starts the stand-in alone on the port given (default 8080) and blocks. */
fun main(args: Array<String>) {
    val server = LenderServer(args.getOrNull(0)?.toInt() ?: 8080)
    server.start()
    server.log("stand-in lender server at ${server.baseUrl}")
    Thread.currentThread().join()
}
