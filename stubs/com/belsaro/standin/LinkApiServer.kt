// Stand-in for the link API server, its remote app config, feedback and analytics endpoints (no such server can be had):
// a small HTTP server on 127.0.0.1 keeping its own state (plugins, link items, users, accounts, what analytics received).
package com.belsaro.standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/**
 * Serves on an ephemeral port: the link API under /link/v1/ (the SDK's apiHost is [apiHost]) and, at the root
 * ([url], the SDK's serviceHost), the remote app config (/.json), feedback (/employers.json), analytics
 * (/identify, /track, /screen) and images (logos and flags as solid PNGs).
 */
class LinkApiServer : Closeable {
    private class Reply(val status: Int, val body: JsonElement?, val contentType: String = "application/json", val bytes: ByteArray? = null)

    private class Request(val exchange: HttpExchange, val groups: List<String>) {
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { pair ->
                val parts = pair.split("=", limit = 2)
                URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
            }
        val body: JsonObject? by lazy {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
        }

        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

        fun csv(name: String): Set<String>? = query[name]?.split(",")?.filter { it.isNotBlank() }?.toSet()
    }

    private class Route(val method: String, val pattern: Regex, val handle: (Request) -> Reply)

    /** A link item as the server keeps it: the JSON it sends, and the facts its search reads. */
    private class LinkItem(
        val json: JsonObject, val kind: String, val grouping: String?, val hidden: Boolean,
        /** the logins its own system knows (field → value; "locked": true for a locked one), and the MFA type it asks for */
        val logins: List<JsonObject>, val mfa: String?
    ) {
        val id: String get() = json["id"].asString
        val supportsPd: Boolean
            get() = json.getAsJsonObject("features")?.getAsJsonObject("pay_distribution_write")?.get("supported")?.asBoolean == true
    }

    private val gson = Gson()
    private val secret = UUID.randomUUID().toString().toByteArray()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    private val plugins = mutableMapOf<String, JsonObject>()
    private val linkItems = mutableListOf<LinkItem>()
    /** user id → client id of the plugin that registered it */
    private val users = mutableMapOf<String, String>()
    private val accounts = linkedMapOf<String, JsonObject>()
    /** account id → what the server knows of its connection beyond what it sends */
    private val progress = mutableMapOf<String, Progress>()
    /** account or user action id → the MFA code the server sent for it (by SMS or e-mail) */
    private val codes = mutableMapOf<String, String>()
    private val appConfig = JsonObject()
    private val recorded = mutableListOf<JsonObject>()

    /** Every analytics call (identify, track, screen) and feedback post so far, in order: {"path", "authorization", "body"}. */
    val received: List<JsonObject> get() = synchronized(this) { recorded.toList() }

    val url: String get() = "http://127.0.0.1:${server.address.port}/"
    val apiHost: String get() = "${url}v1"

    private val routes = listOf(
        Route("GET", Regex("/link/v1/plugins/([^/]+)"), ::getPlugin),
        Route("POST", Regex("/link/v1/users/actions"), ::userAction),
        Route("GET", Regex("/link/v1/search/link-items"), ::search),
        Route("GET", Regex("/link/v1/accounts"), ::listAccounts),
        Route("POST", Regex("/link/v1/accounts"), ::createAccount),
        Route("GET", Regex("/link/v1/accounts/([^/]+)"), ::getAccount),
        Route("PUT", Regex("/link/v1/accounts/([^/]+)"), ::updateAccount),
        Route("POST", Regex("/link/v1/accounts/([^/]+)/submit_mfa"), ::submitMfa),
        Route("POST", Regex("/link/v1/user-actions/([^/]+)/submit"), ::submitUserAction),
        Route("POST", Regex("/link/v1/accounts/([^/]+)/(submit_pd|update_pd)"), ::payDistributionAction),
        Route("DELETE", Regex("/link/v1/accounts/([^/]+)"), ::removeAccount),
        Route("GET", Regex("/link/v1/customizations/([^/]+)"), ::getCustomization),
        Route("GET", Regex("/\\.json"), { Reply(200, appConfig) }),
        Route("POST", Regex("/employers\\.json"), ::record),
        Route("POST", Regex("/(identify|track|screen)"), ::record),
        Route("GET", Regex("/(logos|image|images)/.*"), ::image)
    )

    init {
        seed()
        server.createContext("/") { exchange ->
            val reply = synchronized(this) {
                try {
                    dispatch(exchange)
                } catch (e: Exception) {
                    Reply(500, error("server_error", e.toString()))
                }
            }
            val bytes = reply.bytes ?: reply.body?.let { gson.toJson(it).toByteArray() }
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, if (bytes == null) -1 else bytes.size.toLong())
            bytes?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
    }

    fun start(): LinkApiServer = apply { server.start() }

    override fun close() = server.stop(0)

    private fun dispatch(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.rawPath
        val matching = routes.filter { it.pattern.matches(path) }
        val route = matching.firstOrNull { it.method == exchange.requestMethod }
            ?: return if (matching.isEmpty()) Reply(404, error("not_found", "Not found.")) else Reply(405, error("method_not_allowed", exchange.requestMethod))
        val groups = route.pattern.matchEntire(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
        return route.handle(Request(exchange, groups))
    }

    private fun error(code: String, detail: String) = JsonObject().apply {
        addProperty("code", code)
        addProperty("detail", detail)
    }

    // ---- plugins and users ----

    private fun getPlugin(request: Request): Reply {
        val plugin = plugins[request.groups[0]] ?: return Reply(404, error("not_found", "No plugin with this key."))
        return Reply(200, plugin)
    }

    private fun userAction(request: Request): Reply {
        val body = request.body ?: return Reply(400, error("invalid", "A JSON body is required."))
        if (body["action"]?.asString != "register") {
            return Reply(400, error("invalid_action", "Unknown action."))
        }
        val client = body.getAsJsonObject("payload")?.get("client")?.takeIf { it.isJsonPrimitive }?.asString
        if (client == null || plugins.values.none { it["client"].asString == client }) {
            return Reply(400, error("invalid_client", "Unknown client."))
        }
        val userId = UUID.randomUUID().toString()
        users[userId] = client
        val result = JsonObject().apply {
            addProperty("token", issueToken(userId, System.currentTimeMillis() / 1000 + 3600))
            addProperty("user", userId)
        }
        return Reply(201, JsonObject().apply { add("result", result) })
    }

    /** A JWT-shaped token (HS256 over the server's own secret) carrying user_id and exp (seconds). */
    private fun issueToken(userId: String, exp: Long): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("exp", exp)
        }
        val payload = encoder.encodeToString(gson.toJson(claims).toByteArray())
        return "$header.$payload.${encoder.encodeToString(sign("$header.$payload"))}"
    }

    private fun sign(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())

    /** The user id of a valid, unexpired Bearer token this server issued to a registered user; null otherwise. */
    private fun authorizedUser(request: Request): String? {
        val token = request.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        val parts = token.split(".")
        if (parts.size != 3) return null
        val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(sign("${parts[0]}.${parts[1]}"))
        if (expected != parts[2]) return null
        val claims = runCatching {
            JsonParser.parseString(Base64.getUrlDecoder().decode(parts[1]).toString(Charsets.UTF_8)).asJsonObject
        }.getOrNull() ?: return null
        if (claims["exp"].asLong <= System.currentTimeMillis() / 1000) return null
        return claims["user_id"].asString.takeIf { it in users }
    }

    private fun tokenNotValid() = Reply(401, error("token_not_valid", "Given token not valid for any token type"))

    // ---- search ----

    private fun search(request: Request): Reply {
        // the seed is sent with every search but the pay distribution check
        if (request.query["s"]?.let { it.toIntOrNull() == null } == true) {
            return Reply(400, error("invalid", "s must be an integer."))
        }
        val pdConfig = request.query["supports_pd_config"]
        if (pdConfig != null && runCatching { JsonParser.parseString(pdConfig).asJsonObject }.isFailure) {
            return Reply(400, JsonObject().apply { add("supports_pd_config", JsonArray().apply { add("Not a valid pay distribution config.") }) })
        }
        val ids = request.csv("id_in")
        val excludedIds = request.csv("id.not_in").orEmpty()
        val excludedKinds = request.csv("kind.not_in").orEmpty()
        val grouping = request.query["grouping"]
        val kind = request.query["kind"]
        val term = request.query["q"]?.lowercase()
        val pdOnly = request.query["supports_pd"] == "true"
        val includeHidden = request.query["include_hidden"] == "true"
        val limit = request.query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE

        val results = linkItems.asSequence()
            .filter { ids == null || it.id in ids }
            .filter { it.id !in excludedIds && it.kind !in excludedKinds }
            // a grouping's members are listed inside it, or when asked for by id
            .filter { if (grouping != null) it.grouping == grouping else it.grouping == null || ids != null }
            .filter { kind == null || it.kind == kind }
            .filter { term == null || it.json["name"].asString.lowercase().contains(term) ||
                it.json["long_name"]?.takeIf { name -> name.isJsonPrimitive }?.asString?.lowercase()?.contains(term) == true }
            .filter { !pdOnly || it.supportsPd }
            .filter { includeHidden || !it.hidden }
            .take(limit)
            .map { it.json }
            .toList()
        return Reply(200, JsonObject().apply { add("results", gson.toJsonTree(results)) })
    }

    // ---- accounts ----

    private fun listAccounts(request: Request): Reply {
        val userId = authorizedUser(request) ?: return tokenNotValid()
        if (request.query["user"] != userId) {
            return Reply(403, error("forbidden", "Accounts of another user."))
        }
        val limit = request.query["limit"]?.toIntOrNull() ?: Int.MAX_VALUE
        val results = accounts.values.filter { it["user"].asString == userId }.take(limit).onEach(::advance)
        return Reply(200, JsonObject().apply { add("results", gson.toJsonTree(results)) })
    }

    private fun getAccount(request: Request): Reply {
        val userId = authorizedUser(request) ?: return tokenNotValid()
        val account = accounts[request.groups[0]]?.takeIf { it["user"].asString == userId }
            ?: return Reply(404, error("not_found", "No such account."))
        advance(account)
        return Reply(200, account)
    }

    private fun createAccount(request: Request): Reply {
        val userId = authorizedUser(request) ?: return tokenNotValid()
        loginError(request.body, userId)?.let { return it }
        val body = request.body!!
        val item = itemOf(body)!!
        val account = JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            addProperty("user", userId)
            addProperty("data_partner", item.id)
            addProperty("was_connected", false)
            add("connection", connection("pending"))
        }
        startPayDistribution(account, item, body)
        accounts[account["id"].asString] = account
        progress[account["id"].asString] = Progress(item, body.getAsJsonObject("credentials"))
        return Reply(201, account)
    }

    /**
     * New credentials for an account (or the same ones again, to have the MFA code sent anew): its connection starts over;
     * an account awaiting MFA goes on at once, without being read, to have its login checked and MFA asked anew (a new code sent).
     */
    private fun updateAccount(request: Request): Reply {
        val userId = authorizedUser(request) ?: return tokenNotValid()
        val account = accounts[request.groups[0]]?.takeIf { it["user"].asString == userId }
            ?: return Reply(404, error("not_found", "No such account."))
        loginError(request.body, userId)?.let { return it }
        val body = request.body!!
        val item = itemOf(body)!!
        if (item.id != account["data_partner"].asString) {
            return Reply(400, error("invalid_data_partner", "The account is at another link item."))
        }
        val resend = account.getAsJsonObject("connection").let { it.text("status") == "awaiting_mfa" || it.text("error_code") == "invalid_mfa" }
        account.remove("mfa_type")
        account.add("connection", connection("pending"))
        startPayDistribution(account, item, body)
        progress[account["id"].asString] = Progress(item, body.getAsJsonObject("credentials"))
        if (resend) repeat(2) { advance(account) }
        return Reply(200, account)
    }

    /** Why a POST or PUT accounts body is refused; null when it names the user, a link item and every field its form shows. */
    private fun loginError(body: JsonObject?, userId: String): Reply? {
        body ?: return Reply(400, error("invalid", "A JSON body is required."))
        if (body["user"]?.asString != userId) {
            return Reply(403, error("forbidden", "An account of another user."))
        }
        val item = itemOf(body) ?: return Reply(400, error("invalid_data_partner", "Unknown link item."))
        if (item.json["is_disabled"]?.asBoolean == true) {
            return Reply(400, error("data_partner_disabled", "This link item is disabled."))
        }
        val credentials = body.getAsJsonObject("credentials") ?: return Reply(400, error("missing_credentials", "credentials"))
        // a field is asked for unless its show_when names a field whose value is not among the listed ones
        val missing = item.json.getAsJsonObject("auth_requirements").entrySet().filter { (name, field) ->
            val shown = field.asJsonObject.getAsJsonObject("show_when")?.entrySet()?.all { (other, values) ->
                values.asJsonArray.any { it.asString == credentials[other]?.asString }
            } ?: true
            shown && credentials[name]?.asString.isNullOrBlank()
        }.map { it.key }
        return if (missing.isEmpty()) null else Reply(400, error("missing_credentials", missing.joinToString(",")))
    }

    private fun itemOf(body: JsonObject) = linkItems.firstOrNull { it.id == body["data_partner"]?.asString }

    private fun connection(status: String, errorCode: String? = null) = JsonObject().apply {
        addProperty("status", status)
        addProperty("error_code", errorCode)
    }

    /** What the link item's own system makes of an account's login: the credentials sent, and the MFA code last submitted. */
    private class Progress(val item: LinkItem, val credentials: JsonObject) {
        var submitted: String? = null
    }

    /**
     * Each read of an account moves its connection one step: pending → authenticating → (the link item checks the login)
     * error auth_required or account_locked, awaiting_mfa when the item asks for MFA, else connected;
     * submitting_mfa → connected when the code is the one sent, else error invalid_mfa.
     */
    private fun advance(account: JsonObject) {
        val id = account["id"].asString
        val state = progress[id] ?: return
        when (account.getAsJsonObject("connection")["status"].asString) {
            "pending" -> account.add("connection", connection("authenticating"))
            "authenticating" -> {
                val login = state.item.logins.firstOrNull { login ->
                    login.entrySet().all { (field, value) -> field == "locked" || state.credentials[field]?.asString == value.asString }
                }
                when {
                    login == null -> account.add("connection", connection("error", "auth_required"))
                    login["locked"]?.asBoolean == true -> account.add("connection", connection("error", "account_locked"))
                    state.item.mfa != null -> askMfa(account, state.item.mfa)
                    else -> connect(account)
                }
            }
            "submitting_mfa" -> if (state.submitted == codes[id]) connect(account) else account.add("connection", connection("error", "invalid_mfa"))
        }
    }

    /** Sends a code by SMS or e-mail (kept in [codes]); a confirmation by link or message has none. */
    private fun askMfa(account: JsonObject, type: String) {
        account.addProperty("mfa_type", type)
        account.add("connection", connection("awaiting_mfa"))
        val id = account["id"].asString
        if (type == "email_link_confirmation" || type == "confirmation_with_message") codes.remove(id)
        else codes[id] = (100000..999999).random().toString()
    }

    private fun connect(account: JsonObject) {
        account.add("connection", connection("connected"))
        account.addProperty("was_connected", true)
        // nothing to write into the payroll: its pay distribution stays as it is
        if (!account.has("pay_distribution")) account.add("pay_distribution", JsonObject().apply { addProperty("status", "idle") })
    }

    /** The MFA code the server sent for an account or a user action, as its user reads it on the phone or in the mailbox. */
    fun codeSent(id: String): String? = synchronized(this) { codes[id] }

    private fun submitMfa(request: Request): Reply {
        val userId = authorizedUser(request) ?: return tokenNotValid()
        val account = accounts[request.groups[0]]?.takeIf { it["user"].asString == userId }
            ?: return Reply(404, error("not_found", "No such account."))
        val connection = account.getAsJsonObject("connection")
        if (connection.text("status") != "awaiting_mfa" && connection.text("error_code") != "invalid_mfa") {
            return Reply(409, error("not_awaiting_mfa", "The account awaits no MFA."))
        }
        if (request.body?.text("mfa_type") != account.text("mfa_type")) {
            return Reply(400, error("invalid_mfa_type", "The account awaits another MFA type."))
        }
        progress.getValue(account["id"].asString).submitted = request.body?.text("code")
        account.add("connection", connection("submitting_mfa"))
        return Reply(200, account)
    }

    /** A user action (an MFA asked while the pay distribution is written) is answered with the code sent for it. */
    private fun submitUserAction(request: Request): Reply {
        val userId = authorizedUser(request) ?: return tokenNotValid()
        val actionId = request.groups[0]
        val payDistribution = accounts.values.filter { it["user"].asString == userId }
            .mapNotNull { it.getAsJsonObject("pay_distribution") }
            .firstOrNull { it.getAsJsonObject("user_action")?.text("id") == actionId }
            ?: return Reply(404, error("not_found", "No such user action."))
        if (request.body?.text("token") == codes[actionId]) {
            payDistribution.remove("user_action")
            payDistribution.remove("error_code")
            payDistribution.addProperty("status", "awaiting_confirmation")
        } else {
            payDistribution.addProperty("status", "error")
            payDistribution.addProperty("error_code", "invalid_mfa")
        }
        return Reply(200, accounts.values.first { it.getAsJsonObject("pay_distribution") === payDistribution })
    }

    // ---- pay distribution ----

    /** What each link item that supports pay distribution pays into before any change: {bank_account, amount, percent}, "remainder" for the primary. */
    private val payrolls = mutableMapOf<String, JsonArray>()
    /** account id → what its payroll pays into now */
    private val payrollDeposits = mutableMapOf<String, JsonArray>()

    init {
        seedPayDistribution()
    }

    /** What the account's payroll pays into now: the deposits submit_pd set, or the payroll's own; null without pay distribution. */
    fun deposits(accountId: String): List<JsonObject>? = synchronized(this) { payrollDeposits[accountId]?.map { it.asJsonObject.deepCopy() } }

    /** An account created with a pay distribution config at a link item that supports it awaits the user's confirmation of a suggestion. */
    private fun startPayDistribution(account: JsonObject, item: LinkItem, body: JsonObject) {
        val config = body.text("pay_distribution_config")?.let { runCatching { json(it) }.getOrNull() } ?: return
        if (!item.supportsPd) return
        payrollDeposits[account["id"].asString] = payrolls[item.id]?.deepCopy() ?: JsonArray()
        suggestPayDistribution(account, config)
    }

    /**
     * The config's bank account (config {"bank_account", "amount", "percent"}) comes first, as new, then what the payroll pays into;
     * allocations past max_allocations are suggested as removed.
     */
    private fun suggestPayDistribution(account: JsonObject, config: JsonObject) {
        val settings = json("""{"allow_add_allocation":true,"max_allocations":3,"min_new_amount":"10","max_new_amount":"5000",
            "min_new_percent":"5","max_new_percent":"90","amount_precision":"0.01","percent_precision":"1",
            "percent_remainder_required":true,"allow_editing":true,"suggested_allocations_calculated":true}""")
        settings.addProperty("default_allocation_type", if (config.text("amount") != null) "amount" else "percent")
        val allocations = JsonArray()
        allocations.add(allocation("new", config, settings, false))
        // a payroll that already pays into the config's bank account lists it once, as new
        payrollDeposits.getValue(account["id"].asString).filter { it.asJsonObject["bank_account"] != config["bank_account"] }
            .forEachIndexed { i, deposit -> allocations.add(allocation("deposit-$i", deposit.asJsonObject, settings, true)) }
        allocations.forEachIndexed { i, allocation -> allocation.asJsonObject.addProperty("is_removed", i >= settings["max_allocations"].asInt) }
        settings.add("allocations", allocations)
        account.add("suggested_pay_distribution", settings)
        account.add("pay_distribution", JsonObject().apply { addProperty("status", "awaiting_confirmation") })
    }

    private fun allocation(id: String, deposit: JsonObject, settings: JsonObject, existing: Boolean) = JsonObject().apply {
        addProperty("id", id)
        add("bank_account", deposit["bank_account"].deepCopy())
        for (type in listOf("amount", "percent")) {
            val value = deposit.text(type) ?: continue
            add("${type}_details", JsonObject().apply {
                addProperty("value", value.takeIf { it != "remainder" })
                addProperty("min_value", if (existing) null else settings.text("min_new_$type"))
                addProperty("max_value", if (existing) null else settings.text("max_new_$type"))
                addProperty("can_be_primary", existing)
                addProperty("is_primary", value == "remainder")
            })
            if (existing) addProperty("original_${type}_allocation", value)
        }
        addProperty("can_be_removed", existing)
    }

    /** submit_pd: the payroll takes the allocations when they keep the suggestion's rules; update_pd: a new suggestion from the config. */
    private fun payDistributionAction(request: Request): Reply {
        val userId = authorizedUser(request) ?: return tokenNotValid()
        val account = accounts[request.groups[0]]?.takeIf { it["user"].asString == userId }
            ?: return Reply(404, error("not_found", "No such account."))
        // update_pd starts a pay distribution at a link item that supports it from what its payroll pays into
        val item = linkItems.first { it.id == account["data_partner"].asString }
        if (request.groups[1] == "update_pd" && item.supportsPd) payrollDeposits.getOrPut(account["id"].asString) { payrolls[item.id]?.deepCopy() ?: JsonArray() }
        if (account["id"].asString !in payrollDeposits) return Reply(409, error("no_pay_distribution", "The account has no pay distribution."))
        val config = request.body?.text("config")?.let { runCatching { json(it) }.getOrNull() }
            ?: return Reply(400, error("invalid_config", "A pay distribution config is required."))
        if (request.groups[1] == "update_pd") {
            suggestPayDistribution(account, config)
            return Reply(200, account)
        }
        if (account.getAsJsonObject("pay_distribution").text("status") != "awaiting_confirmation") {
            return Reply(409, error("not_awaiting_confirmation", "The pay distribution awaits no confirmation."))
        }
        val settings = account.getAsJsonObject("suggested_pay_distribution")
        val removed = settings.getAsJsonArray("allocations").map { it.asJsonObject }.filter { it["is_removed"].asBoolean }.map { it.text("id") }
        // past max_allocations, the allocations the suggestion removed are left out
        val allocations = request.body?.getAsJsonArray("allocations")?.map { it.asJsonObject }.orEmpty()
            .let { sent -> if (sent.size > settings["max_allocations"].asInt) sent.filter { it.text("id") !in removed } else sent }
        val errorCode = checkAllocations(settings, allocations)
        if (errorCode == null) {
            payrollDeposits[account["id"].asString] = JsonArray().apply {
                allocations.forEach { add(JsonObject().apply { add("bank_account", it["bank_account"]); addProperty(it.text("allocation_type")!!, it.text("value")) }) }
            }
        }
        account.add("pay_distribution", JsonObject().apply {
            addProperty("status", if (errorCode == null) "success" else "error")
            addProperty("error_code", errorCode)
        })
        return Reply(200, account)
    }

    /** null when the allocations keep the rules: one type, values within limits and precision, one remainder (or percents making 100), bank numbers. */
    private fun checkAllocations(settings: JsonObject, allocations: List<JsonObject>): String? {
        if (allocations.any { !routingNumberValid(it.getAsJsonObject("bank_account")?.text("routing_number").orEmpty()) }) return "invalid_routing_number"
        val type = allocations.map { it.text("allocation_type") }.toSet().singleOrNull()?.takeIf { it == "amount" || it == "percent" }
            ?: return "invalid_allocations"
        val suggested = settings.getAsJsonArray("allocations").associate { it.asJsonObject.text("id") to it.asJsonObject.getAsJsonObject("${type}_details") }
        val scale = BigDecimal(settings.text("${type}_precision")).scale()
        var total = BigDecimal.ZERO
        for (allocation in allocations) {
            val id = allocation.text("id")
            val limits = if (id == "user-created-id") null else suggested[id] ?: return "invalid_allocations"
            if (allocation.text("value") == "remainder") continue
            val value = allocation.text("value")?.toBigDecimalOrNull()?.takeIf { it.signum() >= 0 && it.stripTrailingZeros().scale() <= scale }
                ?: return "invalid_allocations"
            val min = if (limits == null) settings.text("min_new_$type") else limits.text("min_value")
            val max = if (limits == null) settings.text("max_new_$type") else limits.text("max_value")
            if ((min != null && value < BigDecimal(min)) || (max != null && value > BigDecimal(max))) return "invalid_allocations"
            total += value
        }
        val remainders = allocations.count { it.text("value") == "remainder" }
        val fits = when (remainders) {
            1 -> type == "amount" || total <= BigDecimal(100)
            0 -> type == "percent" && !settings["percent_remainder_required"].asBoolean && total.compareTo(BigDecimal(100)) == 0
            else -> false
        }
        return if (!fits || allocations.size > settings["max_allocations"].asInt) "invalid_allocations" else null
    }

    /** Nine digits whose weighted sum (weights 3, 7, 1) is a multiple of ten. */
    private fun routingNumberValid(number: String) =
        number.length == 9 && number.all { it.isDigit() } && number.mapIndexed { i, c -> (c - '0') * intArrayOf(3, 7, 1)[i % 3] }.sum() % 10 == 0

    private fun JsonObject.text(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun seedPayDistribution() {
        payrolls["brightline-logistics"] = JsonParser.parseString("""[
            {"bank_account":{"bank_name":"First Harbor Bank","routing_number":"021000021","account_number":"11120034","account_type":"Checking"},
             "amount":"remainder","percent":"remainder"},
            {"bank_account":{"bank_name":"Riverbend Credit Union","routing_number":"011000015","account_number":"55500123","account_type":"Savings"},
             "amount":"100.00","percent":"10"},
            {"bank_account":{"bank_name":"Holiday Savings","routing_number":"021000021","account_number":"77700456","account_type":"Savings"},
             "amount":"50.00","percent":"5"}]""").asJsonArray
        payrolls["paycircle-workforce"] = JsonParser.parseString("""[
            {"bank_account":{"bank_name":"North Ledger Bank","routing_number":"011000015","account_number":"90001234","account_type":"Checking"},
             "amount":"remainder","percent":"remainder"}]""").asJsonArray
        appConfig.getAsJsonObject("errors").add("invalid_routing_number", json("""{"message":"The routing number of a bank account is not valid.",
            "screen":"error","title":"Check the bank account","buttonText":"OK","endsFlow":true}"""))
        appConfig.getAsJsonObject("errors").add("invalid_allocations", json("""{"message":"${'$'}partner cannot split your pay this way.",
            "screen":"error","title":"Check your split","buttonText":"OK","endsFlow":true}"""))
    }

    // ---- account removal and customizations ----

    /** customization id → the plugin's saved link settings (the body the SDK merges into its config) */
    private val customizations = mutableMapOf<String, JsonObject>()

    init {
        customizations["cus_demo_payroll"] = json("""{"company_name":"Demo Lender Payroll","intro_search_placeholder":"Find your payroll",
            "search_screen_title":"Where do you get paid?","exclude_categories":["gig"],"exit_button_title":"Back to Demo Lender"}""")
    }

    private fun removeAccount(request: Request): Reply {
        val userId = authorizedUser(request) ?: return tokenNotValid()
        accounts[request.groups[0]]?.takeIf { it["user"].asString == userId } ?: return Reply(404, error("not_found", "No such account."))
        accounts.remove(request.groups[0])
        return Reply(204, null)
    }

    private fun getCustomization(request: Request): Reply {
        val body = customizations[request.groups[0]] ?: return Reply(404, error("not_found", "No customization with this id."))
        return Reply(200, JsonObject().apply { add("body", body) })
    }

    // ---- analytics, feedback, images ----

    private fun record(request: Request): Reply {
        val authorization = request.header("Authorization")
        val analytics = request.exchange.requestURI.rawPath != "/employers.json"
        if (analytics && authorization.isNullOrBlank()) {
            return Reply(401, error("unauthorized", "Authorization is required."))
        }
        val body = request.body ?: return Reply(400, error("invalid", "A JSON body is required."))
        recorded += JsonObject().apply {
            addProperty("path", request.exchange.requestURI.rawPath)
            addProperty("authorization", authorization)
            add("body", body)
        }
        return Reply(200, JsonObject().apply { addProperty("success", true) })
    }

    /** A 48×48 PNG in one colour taken from the image's path, so each logo or flag looks different. */
    private fun image(request: Request): Reply {
        val colour = request.exchange.requestURI.rawPath.hashCode() or 0xFF000000.toInt()
        val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until 48) for (y in 0 until 48) image.setRGB(x, y, colour)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return Reply(200, null, "image/png", out.toByteArray())
    }

    // ---- the fixed catalogue ----

    private fun seed() {
        plugins["pk_demo_lender"] = json("""{"client":"demo-lender","company_name":"Demo Lender","permissions":["update-pay-distribution"]}""")
        val password = """{"type":"password","label":"Password","order":2}"""
        addItem("employer", null, false, """{"id":"hollow-pine-foods","name":"Hollow Pine Foods","long_name":"Hollow Pine Foods Inc.",
            "type":"employer","kind_label":"Employer","login_url":"${url.replace("http:", "https:")}help/hollow-pine-foods",
            "hints":[{"key_label":"Employee ID","connector_label":"with your"}],
            "auth_requirements":{"username":{"type":"text","label":"Employee ID","order":1},"password":$password}}""",
            """[{"username":"E1001","password":"pine-cone-7"}]""", "sms_code")
        addItem("employer", null, false, """{"id":"brightline-logistics","name":"Brightline Logistics","type":"employer",
            "kind_label":"Employer","features":{"pay_distribution_write":{"supported":true}},"hints":[],
            "auth_requirements":{"username":{"type":"text","label":"Email","order":1},"password":$password}}""",
            """[{"username":"dana@brightline.example","password":"north-dock-4"},{"username":"lou@brightline.example","password":"forklift-9","locked":true}]""")
        addItem("employer", null, false, """{"id":"oldmill-textiles","name":"Oldmill Textiles","type":"employer","kind_label":"Employer",
            "is_disabled":true,"disabled_title":"Oldmill Textiles is unavailable","disabled_message":"Connections to Oldmill Textiles are paused.",
            "hints":[],"auth_requirements":{"username":{"type":"text","label":"Username","order":1},"password":$password}}""")
        addItem("gig", null, false, """{"id":"quickride","name":"QuickRide","type":"gig","kind_label":"Gig platform","hints":[],
            "auth_requirements":{"phone":{"type":"phone","label":"Phone number","order":1}}}""", """[{"phone":"+447700900123"}]""", "sms_code")
        addItem("gig", null, false, """{"id":"taskhop","name":"TaskHop","type":"gig","kind_label":"Gig platform","hints":[],
            "auth_requirements":{"email":{"type":"text","label":"Email","order":1},"password":$password}}""",
            """[{"email":"sam@taskhop.example","password":"hop-skip-2"}]""", "email_link_confirmation")
        addItem("payroll", null, false, """{"id":"paycircle","name":"PayCircle","type":"payroll","kind_label":"Payroll provider",
            "is_grouping":true,"hints":[],"auth_requirements":{}}""")
        addItem("payroll", "paycircle", false, """{"id":"paycircle-workforce","name":"PayCircle Workforce","type":"payroll",
            "kind_label":"Payroll provider","features":{"pay_distribution_write":{"supported":true}},"hints":[],
            "auth_requirements":{"region":{"type":"select","label":"Region","order":1,
              "values":{"us":{"value":"United States","order":1},"ca":{"value":"Canada","order":2}}},
             "username":{"type":"text","label":"Username","order":2},"password":{"type":"password","label":"Password","order":3},
             "company":{"type":"text","label":"Company code","order":4,"show_when":{"region":["ca"]}}}}""",
            """[{"region":"us","username":"kim","password":"payday-11"},{"region":"ca","username":"lee","password":"maple-3","company":"MAPLE"}]""")
        addItem("payroll", "paycircle", false, """{"id":"paycircle-run","name":"PayCircle Run","type":"payroll",
            "kind_label":"Payroll provider","hints":[],"auth_requirements":{"username":{"type":"text","label":"Username","order":1},"password":$password}}""",
            """[{"username":"ola","password":"run-run-5"}]""", "email_code")
        addItem("employer", null, true, """{"id":"retired-corp","name":"Retired Corp","type":"employer","kind_label":"Employer","hints":[],
            "auth_requirements":{"username":{"type":"text","label":"Username","order":1},"password":$password}}""")

        appConfig.add("errors", json("""{
            "auth_required":{"message":"The username or password for ${'$'}partner is not right.","screen":"login","title":"Check your login"},
            "invalid_mfa":{"message":"That code is not right.","screen":"mfa","buttonText":"Send a new code"},
            "account_locked":{"message":"Your ${'$'}partner account is locked. Unlock it with ${'$'}partner, then connect again.","screen":"error",
              "title":"Account locked","buttonText":"OK","endsFlow":true},
            "connection_pending":{"message":"${'$'}partner is taking longer than usual to connect to ${'$'}company.","screen":"error",
              "title":"Still connecting","buttonText":"OK","endsFlow":true}}"""))
        appConfig.add("permissions", json("""{"update-pay-distribution":true}"""))
        appConfig.add("screens", json("""{"connecting":{"timeout1":30,"timeout2":90}}"""))
    }

    private fun addItem(kind: String, grouping: String?, hidden: Boolean, text: String, logins: String = "[]", mfa: String? = null) {
        val item = json(text)
        // every item but the first of each kind has its logo on this server; the others show their initials
        if (linkItems.any { it.kind == kind }) item.addProperty("logo_url", "${url}logos/${item["id"].asString}.png")
        linkItems += LinkItem(item, kind, grouping, hidden, JsonParser.parseString(logins).asJsonArray.map { it.asJsonObject }, mfa)
    }

    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject
}
