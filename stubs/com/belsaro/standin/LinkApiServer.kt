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
    private class LinkItem(val json: JsonObject, val kind: String, val grouping: String?, val hidden: Boolean) {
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
        if (request.query["s"]?.toIntOrNull() == null) {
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
        val results = accounts.values.filter { it["user"].asString == userId }.take(limit)
        return Reply(200, JsonObject().apply { add("results", gson.toJsonTree(results)) })
    }

    private fun getAccount(request: Request): Reply {
        val userId = authorizedUser(request) ?: return tokenNotValid()
        val account = accounts[request.groups[0]]?.takeIf { it["user"].asString == userId }
            ?: return Reply(404, error("not_found", "No such account."))
        return Reply(200, account)
    }

    private fun createAccount(request: Request): Reply {
        val userId = authorizedUser(request) ?: return tokenNotValid()
        val body = request.body ?: return Reply(400, error("invalid", "A JSON body is required."))
        if (body["user"]?.asString != userId) {
            return Reply(403, error("forbidden", "An account of another user."))
        }
        val item = linkItems.firstOrNull { it.id == body["data_partner"]?.asString }
            ?: return Reply(400, error("invalid_data_partner", "Unknown link item."))
        if (item.json["is_disabled"]?.asBoolean == true) {
            return Reply(400, error("data_partner_disabled", "This link item is disabled."))
        }
        val credentials = body.getAsJsonObject("credentials") ?: JsonObject()
        // a field is asked for unless its show_when names a field whose value is not among the listed ones
        val missing = item.json.getAsJsonObject("auth_requirements").entrySet().filter { (name, field) ->
            val shown = field.asJsonObject.getAsJsonObject("show_when")?.entrySet()?.all { (other, values) ->
                values.asJsonArray.any { it.asString == credentials[other]?.asString }
            } ?: true
            shown && credentials[name]?.asString.isNullOrBlank()
        }.map { it.key }
        if (missing.isNotEmpty()) {
            return Reply(400, error("missing_credentials", missing.joinToString(",")))
        }
        val account = JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            addProperty("user", userId)
            addProperty("data_partner", item.id)
            addProperty("was_connected", false)
            add("connection", JsonObject().apply { addProperty("status", "pending") })
        }
        accounts[account["id"].asString] = account
        return Reply(201, account)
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
            "auth_requirements":{"username":{"type":"text","label":"Employee ID","order":1},"password":$password}}""")
        addItem("employer", null, false, """{"id":"brightline-logistics","name":"Brightline Logistics","type":"employer",
            "kind_label":"Employer","features":{"pay_distribution_write":{"supported":true}},"hints":[],
            "auth_requirements":{"username":{"type":"text","label":"Email","order":1},"password":$password}}""")
        addItem("employer", null, false, """{"id":"oldmill-textiles","name":"Oldmill Textiles","type":"employer","kind_label":"Employer",
            "is_disabled":true,"disabled_title":"Oldmill Textiles is unavailable","disabled_message":"Connections to Oldmill Textiles are paused.",
            "hints":[],"auth_requirements":{"username":{"type":"text","label":"Username","order":1},"password":$password}}""")
        addItem("gig", null, false, """{"id":"quickride","name":"QuickRide","type":"gig","kind_label":"Gig platform","hints":[],
            "auth_requirements":{"phone":{"type":"phone","label":"Phone number","order":1}}}""")
        addItem("gig", null, false, """{"id":"taskhop","name":"TaskHop","type":"gig","kind_label":"Gig platform","hints":[],
            "auth_requirements":{"email":{"type":"text","label":"Email","order":1},"password":$password}}""")
        addItem("payroll", null, false, """{"id":"paycircle","name":"PayCircle","type":"payroll","kind_label":"Payroll provider",
            "is_grouping":true,"hints":[],"auth_requirements":{}}""")
        addItem("payroll", "paycircle", false, """{"id":"paycircle-workforce","name":"PayCircle Workforce","type":"payroll",
            "kind_label":"Payroll provider","features":{"pay_distribution_write":{"supported":true}},"hints":[],
            "auth_requirements":{"region":{"type":"select","label":"Region","order":1,
              "values":{"us":{"value":"United States","order":1},"ca":{"value":"Canada","order":2}}},
             "username":{"type":"text","label":"Username","order":2},"password":{"type":"password","label":"Password","order":3},
             "company":{"type":"text","label":"Company code","order":4,"show_when":{"region":["ca"]}}}}""")
        addItem("payroll", "paycircle", false, """{"id":"paycircle-run","name":"PayCircle Run","type":"payroll",
            "kind_label":"Payroll provider","hints":[],"auth_requirements":{"username":{"type":"text","label":"Username","order":1},"password":$password}}""")
        addItem("employer", null, true, """{"id":"retired-corp","name":"Retired Corp","type":"employer","kind_label":"Employer","hints":[],
            "auth_requirements":{"username":{"type":"text","label":"Username","order":1},"password":$password}}""")

        appConfig.add("errors", json("""{
            "auth_required":{"message":"The username or password for ${'$'}partner is not right.","screen":"login","title":"Check your login"},
            "invalid_mfa":{"message":"That code is not right.","screen":"mfa"},
            "connection_pending":{"message":"${'$'}partner is taking longer than usual to connect to ${'$'}company.","screen":"error",
              "title":"Still connecting","buttonText":"OK","endsFlow":true}}"""))
        appConfig.add("permissions", json("""{"update-pay-distribution":true}"""))
        appConfig.add("screens", json("""{"connecting":{"timeout1":30,"timeout2":90}}"""))
    }

    private fun addItem(kind: String, grouping: String?, hidden: Boolean, text: String) {
        val item = json(text)
        // every item but the first of each kind has its logo on this server; the others show their initials
        if (linkItems.any { it.kind == kind }) item.addProperty("logo_url", "${url}logos/${item["id"].asString}.png")
        linkItems += LinkItem(item, kind, grouping, hidden)
    }

    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject
}
