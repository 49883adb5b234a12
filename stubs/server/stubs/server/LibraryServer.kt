/*
 * Serves the app's API from memory. The Store is loaded from seed.json, and the served files are
 * kept in the files map. serve finds the first route matching the method and path. Routes are
 * sorted by how many {params} they have, so "api/resources/featured" is tried before
 * "api/resources/{id}". serve then builds a Req carrying the bearer token's user and writes the
 * handler's result as JSON, or as raw bytes for an Upload; an HttpError becomes its status and
 * body. No e-mail or SMS leaves this server: codes and passwords are only recorded for the lastOtp
 * and lastTempPassword getters. Every change is lost on reset() or when the process ends.
 */
package stubs.server

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Stands in for the library server that the app's ApiService talks to (paths as in
 * comm.comquas.elibrary.call.ApiService): com.sun.net.httpserver on the loopback address, with
 * state in memory loaded from stubs/server/seed.json. Tests start it in-process with
 * LibraryServer.start(8089); a second start is a no-op, also from another Robolectric sandbox (the
 * running server is kept in the system properties), reset() brings back the seed state and stop()
 * ends it. Seed users: admin/admin123, manager/manager123, teacher and teacher2/teacher123
 * (teacher educators), student and student2/student123 (student teachers; student2 awaits approval).
 */
object LibraryServer {
    private const val KEY = "stubs.server.LibraryServer"
    private const val PAGE = 10
    private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
    private val dir = File(System.getProperty("basedir") ?: System.getProperty("user.dir"), "stubs/server")

    private lateinit var db: Store
    /** where the files are served: the address the client used (its Host header) */
    private var base = ""
    private val status = ConcurrentHashMap<String, String>()
    private val tokens = HashMap<String, Token>()
    private val files = HashMap<String, Upload>()

    private class Token(val user: Int, val refresh: String)

    @JvmStatic
    @JvmOverloads
    fun start(port: Int = 8089) {
        synchronized(System.getProperties()) {
            if (System.getProperties()[KEY] != null) return
            load()
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            server.createContext("/") { serve(it) }
            server.start()
            System.getProperties()["$KEY.status"] = status
            System.getProperties()["$KEY.reset"] = Runnable { synchronized(this) { load() } }
            System.getProperties()[KEY] = server
        }
    }

    /** Forgets every change, sign-up and token: the running server is as seed.json has it. */
    @JvmStatic
    fun reset() {
        (System.getProperties()["$KEY.reset"] as? Runnable)?.run()
    }

    @JvmStatic
    fun stop() {
        synchronized(System.getProperties()) {
            System.getProperties().remove("$KEY.reset")
            (System.getProperties().remove(KEY) as? HttpServer)?.stop(0)
        }
    }

    /** The last sign-up code the server "sent" (by register or resend). */
    @JvmStatic
    val lastOtp: String? get() = shared()["otp"]

    /** The last X-App-Locale header seen. */
    @JvmStatic
    val lastLocale: String? get() = shared()["locale"]

    /** The last temporary password "sent" by forgot password. */
    @JvmStatic
    val lastTempPassword: String? get() = shared()["password"]

    /** The last report received: "resource_id report_type comment". */
    @JvmStatic
    val lastReport: String? get() = shared()["report"]

    @Suppress("UNCHECKED_CAST")
    private fun shared() = System.getProperties()["$KEY.status"] as? Map<String, String> ?: emptyMap()

    private fun load() {
        db = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
            .fromJson(File(dir, "seed.json").readText(), Store::class.java)
        tokens.clear()
        files.clear()
        status.clear()
        db.related.forEachIndexed { i, it -> it.id = i + 1 }
        val png = File(dir, "cover.png").readBytes()
        db.resources.forEach { r ->
            val ext = mapOf("video" to "mp4", "audio" to "mp3", "image" to "png")[r.resourceFormat] ?: "pdf"
            r.cover = store("cover-${r.id}.png", png)
            r.preview = store("preview-${r.id}.$ext", sample(ext, png))
            r.download = store("resource-${r.id}.$ext", sample(ext, png))
        }
        db.news.forEach { it.image = store("news-${it.id}.png", png) }
        store("slide.png", png)
        store("page.png", png)
    }

    // ---------------------------------------------------------------------------------------------
    // routing

    private val routes: List<Route> = listOf(
        Route("POST", "oauth/token", ::token),
        Route("POST", "api/logout") { r -> auth(r); tokens.remove(r.token); message("You have been logged out.") },
        Route("POST", "api/register", ::register),
        Route("POST", "api/register/verify", ::verify),
        Route("POST", "api/register/resend", ::resend),
        Route("POST", "api/password/forgot", ::forgotPassword),
        Route("POST", "api/me/password", ::changePassword),
        Route("GET", "api/me") { r -> mapOf("data" to userJson(auth(r))) },
        Route("PUT", "api/me", ::updateProfile),
        Route("GET", "api/years") { db.years },
        Route("GET", "api/subjects") { db.subjects },
        Route("GET", "api/subjects/nav") { mapOf("data" to db.subjects) },
        Route("GET", "api/licenses") { db.licenses },
        Route("GET", "api/formats") { db.formats },
        Route("GET", "api/accessible-rights") { db.accessibleRights },
        Route("GET", "api/user-types") { db.userTypes },
        Route("GET", "api/notification-channels") { db.notificationChannels },
        Route("GET", "api/colleges") { db.colleges },
        Route("GET", "api/regions") { db.regions },
        Route("GET", "api/report-types") { db.reportTypes },
        Route("GET", "api/slides") {
            mapOf("data" to db.slides.map { it.deepCopy().apply { addProperty("medium_image", url("slide.png")) } })
        },
        Route("GET", "api/resources/featured") { r -> mapOf("data" to public().filter { it.isFeatured == 1 }.map { json(it, r.user) }) },
        Route("GET", "api/resources/latest") { r -> paged(r, public()) { json(it, r.user) } },
        Route("GET", "api/subjects/{slug}/resources") { r ->
            val s = db.subjects.find { it.id() == r.path["slug"] || it["slug"].asString == r.path["slug"] } ?: throw notFound()
            paged(r, public().filter { s.id().toInt() in it.subjects }) { json(it, r.user) }
        },
        Route("GET", "api/formats/{slug}/resources") { r ->
            val f = db.formats.find { it.id() == r.path["slug"] } ?: throw notFound()
            paged(r, public().filter { it.resourceFormat == f.id() }) { json(it, r.user) }
        },
        Route("GET", "api/resources/search") { r -> paged(r, filter(r, public())) { json(it, r.user) } },
        Route("GET", "api/resources") { r -> paged(r, filter(r, public())) { json(it, r.user) } },
        Route("GET", "api/resources/related-search") { r ->
            paged(r, filter(r, db.resources.sortedByDescending { it.createdAt }.filter { canSee(it, r.user) })) { json(it, r.user) }
        },
        Route("GET", "api/resources/{id}") { r -> detail(r, resource(r).takeIf { visible(it) } ?: throw notFound()) },
        Route("GET", "api/member/resources/{id}") { r -> auth(r); detail(r, resource(r).takeIf { canSee(it, r.user) } ?: throw notFound()) },
        Route("GET", "api/resources/{id}/reviews") { r ->
            val id = resource(r).id
            paged(r, db.reviews.filter { it.resourceId == id }.sortedByDescending { it.createdAt }, ::reviewJson)
        },
        Route("POST", "api/resources/{id}/reviews", ::writeReview),
        Route("POST", "api/resources/{id}/reports", ::report),
        Route("POST", "api/resources/{id}/favourite") { r ->
            val u = auth(r)
            val id = resource(r).id
            if (db.favourites.none { it.userId == u.id && it.resourceId == id }) db.favourites += Favourite(u.id, id)
            message("Added to your favourites.")
        },
        Route("DELETE", "api/resources/{id}/favourite") { r ->
            val u = auth(r)
            val id = resource(r).id
            db.favourites.removeAll { it.userId == u.id && it.resourceId == id }
            message("Removed from your favourites.")
        },
        Route("DELETE", "api/resources/{id}") { r ->
            val res = editable(r)
            db.resources.remove(res)
            db.favourites.removeAll { it.resourceId == res.id }
            db.related.removeAll { it.resourceId == res.id || it.relatedResourceId == res.id }
            db.approvals.removeAll { it.resourceId == res.id }
            message("The resource has been deleted.")
        },
        Route("POST", "api/resources/{id}/versions", ::newVersion),
        Route("GET", "api/resources/{id}/related") { r ->
            val id = resource(r).id
            mapOf("data" to db.related.filter { it.resourceId == id }
                .mapNotNull { l -> db.resources.find { it.id == l.relatedResourceId && canSee(it, r.user) } }.map { json(it, r.user) })
        },
        Route("POST", "api/resources", ::upload),
        Route("POST", "api/resources/{id}", ::uploadEdit),
        Route("PUT", "api/resources/{id}", ::edit),
        Route("POST", "api/resources/{id}/approval", ::submitForApproval),
        Route("GET", "api/resources/{id}/related-links") { r ->
            val res = resource(r)
            mapOf("data" to db.related.filter { it.resourceId == res.id }.mapNotNull { l ->
                db.resources.find { it.id == l.relatedResourceId }?.let { rel ->
                    linkedMapOf(
                        "id" to l.id, "resource_id" to l.resourceId, "related_resource_id" to l.relatedResourceId,
                        "resource" to mapOf("id" to res.id, "title" to res.title), "related_resource" to json(rel, r.user),
                        "created_at" to date(l.createdAt), "updated_at" to date(l.createdAt)
                    )
                }
            })
        },
        Route("POST", "api/resources/{id}/related-links/{relatedId}") { r ->
            val res = editable(r)
            val rel = db.resources.find { it.id == r.id("relatedId") } ?: throw notFound()
            if (rel.id == res.id) throw invalid("related_resource_id", "A resource cannot be related to itself.")
            if (db.related.any { it.resourceId == res.id && it.relatedResourceId == rel.id }) {
                throw invalid("related_resource_id", "These resources are already related.")
            }
            db.related += Relation((db.related.maxOfOrNull { it.id } ?: 0) + 1, res.id, rel.id, now())
            message("The related resource has been added.")
        },
        Route("DELETE", "api/resources/{id}/related-links/{relatedId}") { r ->
            val res = editable(r)
            if (!db.related.removeAll { it.resourceId == res.id && it.relatedResourceId == r.id("relatedId") }) throw notFound()
            message("The related resource has been removed.")
        },
        Route("GET", "api/approvals") { r ->
            val u = auth(r)
            val status = r.q("approval_status")?.toIntOrNull()
            paged(r, db.approvals.filter { (staff(u) || it.userId == u.id) && (status == null || it.approvalStatus == status) }
                .sortedByDescending { it.createdAt }) { approvalJson(it, u) }
        },
        Route("GET", "api/approvals/{id}") { r -> mapOf("data" to approvalJson(approval(r), r.user)) },
        Route("POST", "api/approvals/{id}/{action}", ::approvalAction),
        Route("GET", "api/users") { r ->
            if (!staff(auth(r))) throw forbidden()
            paged(r, searchUsers(r, db.users), ::userJson)
        },
        Route("GET", "api/users/visible") { r ->
            val u = auth(r)
            if (!staff(u) && u.type != "teacher_educator") throw forbidden()
            val mine = db.users.filter { staff(u) || (it.type == "student_teacher" && it.ecCollege == u.ecCollege) }
            paged(r, searchUsers(r, mine), ::userJson)
        },
        Route("POST", "api/users/{id}/{action}", ::userAction),
        Route("PUT", "api/users/{id}", ::editUser),
        Route("GET", "api/me/resources") { r ->
            val u = auth(r)
            paged(r, db.resources.filter { it.userId == u.id }.sortedByDescending { it.createdAt }) { json(it, u) }
        },
        Route("GET", "api/me/favourites") { r ->
            val u = auth(r)
            val list = db.favourites.filter { it.userId == u.id }.mapNotNull { f -> db.resources.find { it.id == f.resourceId } }
            paged(r, list) { json(it, u) }
        },
        Route("GET", "api/news") { r ->
            val list = filterNews(r, db.news.filter { it.published == 1 })
            paged(r, if (r.q("direction") == "asc") list.reversed() else list, ::newsJson)
        },
        Route("GET", "api/news/categories") { db.newsCategories },
        Route("GET", "api/news/{id}") { r -> mapOf("data" to newsJson(news(r).takeIf { it.published == 1 } ?: throw notFound())) },
        Route("GET", "api/member/news/{id}") { r ->
            val u = auth(r)
            mapOf("data" to newsJson(news(r).takeIf { it.published == 1 || canEditNews(it, u) } ?: throw notFound()))
        },
        Route("GET", "api/articles") { r ->
            val u = auth(r)
            if (u.type == "student_teacher") throw forbidden()
            paged(r, filterNews(r, db.news.filter { canEditNews(it, u) }), ::newsJson)
        },
        Route("POST", "api/articles") { r -> saveArticle(r, null) },
        Route("POST", "api/articles/{id}") { r -> saveArticle(r, news(r)) },
        Route("GET", "api/notifications") { r ->
            val u = auth(r)
            val list = db.notifications.filter { it.userId == u.id }.sortedByDescending { it.createdAt }
            // a plain Laravel page: current_page at the root
            paged(r, list, ::noticeJson).let { p -> p - "meta" + (p["meta"] as Map<*, *>).mapKeys { it.key.toString() } }
        },
        Route("POST", "api/notifications/{id}/read") { r ->
            notice(r).readAt = now()
            message("The notification has been marked as read.")
        },
        Route("DELETE", "api/notifications/{id}") { r ->
            db.notifications.remove(notice(r))
            message("The notification has been deleted.")
        },
        Route("GET", "api/pages/{page}") { r ->
            val p = db.pages[r.path["page"]] ?: throw notFound()
            mapOf("data" to mapOf("title" to p.title(), "body" to p["body"].asString, "medium_image" to url("page.png")))
        },
        Route("POST", "api/contact", ::contact),
        Route("GET", "api/faqs") { mapOf("data" to db.faqs) },
        Route("GET", "api/faqs/{category}") { r -> mapOf("data" to db.faqs.filter { it["category"].asString == r.path["category"] }) },
        Route("GET", "files/{name}") { r -> files[r.path["name"]] ?: throw notFound() }
    ).sortedBy { it.params }

    private fun serve(ex: HttpExchange) {
        ex.requestHeaders.getFirst("X-App-Locale")?.let { status["locale"] = it }
        val (code, body) = try {
            synchronized(this) {
                base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "localhost:${ex.localAddress.port}")
                val path = ex.requestURI.path.trim('/')
                val (route, params) = routes.asSequence().mapNotNull { r -> r.match(ex.requestMethod, path)?.let { r to it } }
                    .firstOrNull() ?: throw notFound("No route for ${ex.requestMethod} /$path.")
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
                val user = token?.let { tokens[it] }?.let { t -> db.users.find { it.id == t.user } }
                200 to route.handler(Req(ex, params, token, user))
            }
        } catch (e: HttpError) {
            e.code to e.body
        } catch (e: Exception) {
            e.printStackTrace()
            500 to mapOf("error" to e.toString(), "message" to e.toString())
        }
        val bytes = if (body is Upload) body.bytes else gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", if (body is Upload) body.mime else "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ---------------------------------------------------------------------------------------------
    // accounts

    /** 401 in LoginErrorModel's shape */
    private fun refused(error: String, text: String) = HttpError(401, mapOf("error" to error, "message" to text))

    private fun auth(r: Req): User = r.user ?: throw refused("Unauthenticated", "Unauthenticated.")

    private fun staff(u: User?) = u?.type == "admin" || u?.type == "manager"

    private fun token(r: Req): Any {
        val user = when (r.f("grant_type")) {
            "password" -> {
                val name = r.f("username").orEmpty()
                val u = db.users.find { name.isNotEmpty() && (it.username == name || it.email.equals(name, true) || it.mobileNo == name) }
                if (u == null || u.password != r.f("password")) throw refused("invalid_grant", "The user credentials were incorrect.")
                if (!u.verified) throw refused("unverified", "Please verify your account with the code we sent you.")
                u
            }
            "refresh_token" -> {
                val old = tokens.entries.find { it.value.refresh == r.f("refresh_token") }
                    ?: throw refused("invalid_request", "The refresh token is invalid.")
                tokens.remove(old.key)
                db.users.find { it.id == old.value.user }
            }
            else -> throw HttpError(400, mapOf("error" to "unsupported_grant_type", "message" to "The grant type is not supported."))
        }
        if (user == null || user.approved == 2) throw refused("blocked", "This account is blocked.")
        val access = UUID.randomUUID().toString().replace("-", "")
        tokens[access] = Token(user.id, UUID.randomUUID().toString().replace("-", ""))
        return tokenJson(access)
    }

    /**
     * tokenJson reports expires_in 86400, but nothing here ever expires a token. An access token
     * stays in tokens until logout, a refresh that replaces it, a block of its user, or reset()
     * clears the map.
     */
    private fun tokenJson(access: String) =
        mapOf("token_type" to "Bearer", "expires_in" to 86400, "access_token" to access, "refresh_token" to tokens.getValue(access).refresh)

    private fun register(r: Req): Any {
        checkAccount(r, null)
        val u = User(id = (db.users.maxOfOrNull { it.id } ?: 0) + 1, password = r.f("password")!!, verified = false, createdAt = now())
        u.type = db.userTypes.byId(r.f("user_type"))?.get("role")?.asString ?: "student_teacher"
        applyAccount(r, u)
        db.users += u
        sendOtp(u)
        return message("Your account has been created. We sent a verification code to ${u.email} and ${u.mobileNo}.")
    }

    /**
     * The six-digit code (100000 to 999999) is not delivered anywhere. It is only stored on the
     * user and in status, where tests read it through lastOtp.
     */
    private fun sendOtp(u: User) {
        u.otp = (100000 + (Math.random() * 900000).toInt()).toString()
        status["otp"] = u.otp!!
    }

    private fun verify(r: Req): Any {
        val u = db.users.find { !it.verified && it.otp != null && it.otp == r.f("otp_code")?.trim() }
            ?: throw invalid("otp_code", "The verification code is invalid.")
        u.verified = true
        u.otp = null
        return message("Your account has been verified. You can log in now.")
    }

    private fun byCredential(r: Req): User {
        val c = r.f("credential")?.trim().orEmpty()
        return db.users.find { c.isNotEmpty() && (it.email.equals(c, true) || it.mobileNo == c || it.username == c) }
            ?: throw invalid("credential", "We can't find an account with that e-mail address or phone number.")
    }

    private fun resend(r: Req): Any {
        val u = byCredential(r)
        if (u.verified) throw invalid("credential", "This account is already verified.")
        sendOtp(u)
        return message("We sent a new verification code to ${r.f("credential")}.")
    }

    private fun forgotPassword(r: Req): Any {
        val u = byCredential(r)
        // The new password is the first 8 hex characters of a random UUID. It is not delivered
        // anywhere, only stored in status, where lastTempPassword reads it.
        u.password = UUID.randomUUID().toString().take(8)
        status["password"] = u.password
        return message("We sent a new password to ${r.f("credential")}.")
    }

    private fun changePassword(r: Req): Any {
        val u = auth(r)
        val p = r.f("password").orEmpty()
        when {
            r.f("current_password") != u.password -> throw invalid("current_password", "The current password is incorrect.")
            p.length < 6 -> throw invalid("password", "The password must be at least 6 characters.")
            p != r.f("password_confirmation") -> throw invalid("password", "The password confirmation does not match.")
        }
        u.password = p
        return message("Your password has been changed.")
    }

    private fun updateProfile(r: Req): Any {
        val u = auth(r)
        checkAccount(r, u)
        applyAccount(r, u)
        return tokenJson(r.token!!)
    }

    /** Throws a 422 in RegisterErrorModel's shape; for an update (self) only the fields sent are checked. */
    private fun checkAccount(r: Req, self: User?) {
        val errors = LinkedHashMap<String, MutableList<String>>()
        fun err(k: String, text: String) = errors.getOrPut(k) { mutableListOf() }.add(text)
        fun taken(k: String, get: (User) -> String) {
            val v = r.f(k)
            if (!v.isNullOrBlank() && db.users.any { it !== self && get(it).equals(v, true) }) {
                err(k, "The ${k.replace('_', ' ')} has already been taken.")
            }
        }
        listOf("name", "username", "email", "mobile_no").forEach { k ->
            if (r.f(k).isNullOrBlank() && (self == null || r.has(k))) err(k, "The ${k.replace('_', ' ')} field is required.")
        }
        taken("username") { it.username }
        taken("mobile_no") { it.mobileNo }
        r.f("email")?.takeIf { it.isNotBlank() }?.let {
            if (!EMAIL.matches(it)) err("email", "The email must be a valid email address.") else taken("email") { u -> u.email }
        }
        if (self == null) {
            val p = r.f("password").orEmpty()
            when {
                p.isEmpty() -> err("password", "The password field is required.")
                p.length < 6 -> err("password", "The password must be at least 6 characters.")
                p != r.f("password_confirmation") -> err("password", "The password confirmation does not match.")
            }
            if (r.list("notification_channel").isEmpty()) err("notification_channel", "The notification channel field is required.")
        }
        if (r.list("notification_channel").any { db.notificationChannels.byId(it) == null }) {
            err("notification_channel", "The selected notification channel is invalid.")
        }
        r.f("user_type")?.let { if (db.userTypes.byId(it) == null) err("user_type", "The selected user type is invalid.") }
        r.f("ec_college")?.let { if (db.colleges.byId(it) == null) err("ec_college", "The selected education college is invalid.") }
        if (errors.isNotEmpty()) throw invalid(errors)
    }

    private fun applyAccount(r: Req, u: User) {
        r.f("name")?.let { u.name = it }
        r.f("username")?.let { u.username = it }
        r.f("email")?.let { u.email = it }
        r.f("mobile_no")?.let { u.mobileNo = it }
        if (r.has("notification_channel")) u.notificationChannel = r.list("notification_channel").toMutableList()
        r.f("subscribe_to_new_resources")?.toIntOrNull()?.let { u.subscribeToNewResources = it }
        r.f("user_type")?.let { u.userType = it }
        r.f("ec_college")?.let { u.ecCollege = it.toIntOrNull() }
        if (r.has("suitable_for_ec_year")) u.suitableForEcYear = yearIds(r.list("suitable_for_ec_year"))
        if (r.has("subjects")) u.subjects = r.list("subjects").mapNotNull { it.toIntOrNull() }.toMutableList()
        r.f("profile_image_in_baseb4")?.takeIf { it.isNotBlank() }?.let {
            u.thumbImage = store("avatar-${u.id}-${System.nanoTime()}.jpg", Base64.getMimeDecoder().decode(it), "image/jpeg")
        }
        u.updatedAt = now()
    }

    private fun userJson(u: User): Map<String, Any?> {
        val flag = { on: Boolean -> if (on && u.approved == 1) 1 else 0 }
        return linkedMapOf(
            "id" to u.id, "name" to u.name, "username" to u.username, "email" to u.email, "mobile_no" to u.mobileNo,
            "thumb_image" to u.thumbImage?.let { url(it) }, "type" to u.type, "type_name" to db.roles[u.type],
            "user_type" to u.userType, "user_type_name" to db.userTypes.byId(u.userType)?.title(),
            "ec_college" to u.ecCollege, "ec_college_name" to db.colleges.byId(u.ecCollege)?.title(),
            "notification_channel" to u.notificationChannel.joinToString(","), "subscribe_to_new_resources" to u.subscribeToNewResources,
            "suitable_for_ec_year" to u.suitableForEcYear.mapNotNull { db.years.byId(it)?.title() },
            "subjects" to u.subjects.mapNotNull { s -> db.subjects.byId(s)?.let { mapOf("id" to s, "title" to it.title()) } },
            "approved" to u.approved, "created_at" to date(u.createdAt), "updated_at" to date(u.updatedAt ?: u.createdAt),
            "flags" to mapOf(
                "show_approval_requests_page" to flag(staff(u) || u.type == "teacher_educator"),
                "show_manage_resources_page" to flag(staff(u) || u.type == "teacher_educator"),
                "show_manage_users_page" to flag(staff(u))
            )
        )
    }

    private fun searchUsers(r: Req, list: List<User>): List<User> {
        val s = r.q("search") ?: return list
        return list.filter { u -> listOf(u.name, u.username, u.email, u.mobileNo).any { it.contains(s, true) } }
    }

    private fun userAction(r: Req): Any {
        if (!staff(auth(r))) throw forbidden()
        val u = db.users.find { it.id == r.id() } ?: throw notFound()
        u.approved = mapOf("approve" to 1, "block" to 2, "undo" to 0)[r.path["action"]]
            ?: throw invalid("action", "The selected action is invalid.")
        if (u.approved == 2) tokens.values.removeAll { it.user == u.id }
        return message(listOf("The user is waiting for approval again.", "The user has been approved.", "The user has been blocked.")[u.approved])
    }

    private fun editUser(r: Req): Any {
        if (!staff(auth(r))) throw forbidden()
        val u = db.users.find { it.id == r.id() } ?: throw notFound()
        r.f("ec_college")?.let {
            u.ecCollege = (db.colleges.byId(it) ?: throw invalid("ec_college", "The selected education college is invalid.")).id().toInt()
        }
        r.f("user_type")?.let { t ->
            val type = db.userTypes.byId(t) ?: throw invalid("user_type", "The selected user type is invalid.")
            u.userType = t
            if (!staff(u)) u.type = type["role"].asString
        }
        u.updatedAt = now()
        return message("The user has been updated.")
    }

    // ---------------------------------------------------------------------------------------------
    // resources

    private fun resource(r: Req) = db.resources.find { it.id == r.id() } ?: throw notFound("This resource is not available.")

    private fun visible(res: Resource) = res.published == 1 && res.approvalStatus == 1

    /** Admins may change any resource; managers and the owner only unlocked ones. */
    private fun canEdit(res: Resource, u: User?) =
        u != null && (u.type == "admin" || (res.isLocked == 0 && (u.type == "manager" || u.id == res.userId)))

    private fun canSee(res: Resource, u: User?) = visible(res) || staff(u) || u?.id == res.userId

    private fun editable(r: Req): Resource {
        val u = auth(r)
        return resource(r).also { if (!canEdit(it, u)) throw forbidden("You may not change this resource.") }
    }

    /** Published and approved, newest first. */
    private fun public() = db.resources.filter { visible(it) }.sortedByDescending { it.createdAt }

    private fun filter(r: Req, list: List<Resource>): List<Resource> {
        fun ids(k: String) = r.q(k)?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        val subjects = ids("subject")
        val years = ids("year")
        val formats = ids("resource_format")
        fun has(k: String, text: () -> List<String>) = r.q(k)?.let { q -> text().any { it.contains(q, true) } } ?: true
        return list.filter { res ->
            has("search") { listOf(res.title, res.description, res.author) + res.keywords } && has("title") { listOf(res.title) } &&
                has("keywords") { res.keywords } && has("strand") { listOf(res.strand) } && has("sub_strand") { listOf(res.subStrand) } &&
                (subjects.isEmpty() || res.subjects.any { "$it" in subjects }) && (years.isEmpty() || res.years.any { "$it" in years }) &&
                (formats.isEmpty() || res.resourceFormat in formats) && (r.q("license")?.let { it == "${res.licenseId}" } ?: true)
        }
    }

    private fun detail(r: Req, res: Resource): Any {
        res.totalPageViews++
        return mapOf("data" to json(res, r.user))
    }

    private fun json(res: Resource, viewer: User?): Map<String, Any?> {
        val owner = db.users.find { it.id == res.userId }
        val ratings = db.reviews.filter { it.resourceId == res.id }.map { it.rating }
        val cover = res.cover?.let { url(it) }
        return linkedMapOf(
            "id" to res.id, "title" to res.title, "slug" to res.title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'),
            "strand" to res.strand, "sub_strand" to res.subStrand, "lesson" to res.lesson, "author" to res.author,
            "publisher" to res.publisher, "publishing_year" to res.publishingYear, "publishing_month" to res.publishingMonth,
            "license_id" to res.licenseId, "license" to db.licenses.byId(res.licenseId),
            "description" to res.description, "summary" to res.description.take(120),
            "keywords" to res.keywords.map { mapOf("id" to it, "value" to it) }, "keywords_other" to null,
            "url" to res.url, "resource_format" to res.resourceFormat, "additional_information" to res.additionalInformation,
            "subjects" to res.subjects.mapNotNull { db.subjects.byId(it) }, "years" to res.years.mapNotNull { db.years.byId(it) },
            "user_type" to res.userTypes.map { mapOf("id" to it, "value" to (db.roles[it] ?: it)) },
            "allow_download" to res.allowDownload, "allow_edit" to res.allowEdit, "allow_feedback" to res.allowFeedback,
            "published" to res.published, "is_featured" to res.isFeatured, "is_locked" to res.isLocked,
            "approval_status" to res.approvalStatus, "approved" to if (res.approvalStatus == 1) 1 else 0, "approved_at" to res.approvedAt,
            "is_editable" to if (canEdit(res, viewer)) 1 else 0,
            "favourited" to (viewer != null && db.favourites.any { it.userId == viewer.id && it.resourceId == res.id }),
            "rating" to if (ratings.isEmpty()) 0 else ratings.average(),
            "cover_image" to mapOf("large" to cover, "medium" to cover, "thumbnail" to cover),
            "preview_file" to res.preview?.let { fileJson(it) },
            "download_file" to res.download?.takeIf { res.allowDownload == 1 }?.let { fileJson(it) },
            "permalink" to "$base/resources/${res.id}", "user_id" to res.userId,
            "user" to owner?.let { mapOf("id" to it.id, "name" to it.name, "username" to it.username) },
            "total_downloads" to res.totalDownloads, "total_page_views" to res.totalPageViews,
            "created_at" to date(res.createdAt), "updated_at" to date(res.updatedAt ?: res.createdAt),
            "last_updated" to (res.updatedAt ?: res.createdAt)
        )
    }

    private fun reviewJson(v: Review): Map<String, Any?> {
        val u = db.users.find { it.id == v.userId }
        return linkedMapOf(
            "id" to v.id, "resource_id" to v.resourceId, "rating" to v.rating, "comment" to v.comment,
            "user" to mapOf("id" to u?.id, "name" to u?.name, "thumb_image" to u?.thumbImage?.let { url(it) }),
            "created_at" to date(v.createdAt)
        )
    }

    private fun writeReview(r: Req): Any {
        val u = auth(r)
        val res = resource(r)
        val errors = LinkedHashMap<String, List<String>>()
        val rating = r.f("rating")?.toIntOrNull()
        if (rating == null || rating !in 1..5) errors["rating"] = listOf("The rating must be between 1 and 5.")
        if (r.f("comment").isNullOrBlank()) errors["comment"] = listOf("The comment field is required.")
        if (res.allowFeedback != 1) errors["resource_id"] = listOf("Feedback is not allowed for this resource.")
        if (errors.isNotEmpty()) throw invalid(errors)
        val v = Review((db.reviews.maxOfOrNull { it.id } ?: 0) + 1, res.id, u.id, rating!!, r.f("comment")!!, now())
        db.reviews += v
        return mapOf("message" to "Thank you for your review.", "data" to reviewJson(v))
    }

    private fun report(r: Req): Any {
        val u = auth(r)
        val res = resource(r)
        val type = db.reportTypes.byId(r.f("report_type")) ?: throw invalid("report_type", "The report type field is required.")
        if (r.f("comment").isNullOrBlank()) throw invalid("comment", "The comment field is required.")
        db.reports += mapOf("resource_id" to res.id, "user_id" to u.id, "report_type" to type.id(), "comment" to r.f("comment"))
        // Reports go only into db.reports and into status as "resource_id report_type comment" for
        // lastReport. Nobody is notified.
        status["report"] = "${res.id} ${type.id()} ${r.f("comment")}"
        return message("The report has been sent.")
    }

    private fun newVersion(r: Req): Any {
        val old = editable(r)
        val copy = gson.fromJson(gson.toJson(old), Resource::class.java).apply {
            id = db.resources.maxOf { it.id } + 1
            published = 0
            approvalStatus = null
            approvedAt = null
            isFeatured = 0
            userId = r.user!!.id
            totalDownloads = 0
            totalPageViews = 0
            createdAt = now()
            updatedAt = null
        }
        db.resources += copy
        db.related.filter { it.resourceId == old.id }.forEach {
            db.related += Relation(db.related.maxOf { l -> l.id } + 1, copy.id, it.relatedResourceId, now())
        }
        return mapOf("data" to json(copy, r.user))
    }

    private fun upload(r: Req): Any {
        val u = auth(r)
        if (!staff(u) && !(u.type == "teacher_educator" && u.approved == 1)) throw forbidden("You may not upload resources.")
        if (r.files["cover_image"] == null) throw invalid("cover_image", "The cover image field is required.")
        val res = Resource(id = (db.resources.maxOfOrNull { it.id } ?: 0) + 1, userId = u.id, createdAt = now())
        applyResource(r, res, u)
        // a teacher educator's upload is a draft until submitted for approval; staff set the status
        if (!staff(u)) res.approvalStatus = null else if (res.approvalStatus == null) res.approvalStatus = 1
        db.resources += res
        return mapOf("data" to json(res, u))
    }

    private fun uploadEdit(r: Req): Any {
        val res = editable(r)
        applyResource(r, res, r.user!!)
        return mapOf("data" to json(res, r.user))
    }

    private fun edit(r: Req): Any {
        val res = editable(r)
        applyResource(r, res, r.user!!)
        return linkedMapOf(
            "title" to res.title, "strand" to res.strand, "sub_strand" to res.subStrand, "author" to res.author,
            "publisher" to res.publisher, "publishing_year" to "${res.publishingYear ?: ""}",
            "publishing_month" to "${res.publishingMonth ?: ""}",
            "license_id" to "${res.licenseId ?: ""}", "description" to res.description, "keywords[]" to res.keywords.joinToString(","),
            "url" to res.url, "resource_format" to res.resourceFormat, "additional_information" to res.additionalInformation,
            "subjects" to res.subjects, "suitable_for_ec_year" to res.years,
            "allow_download" to "${res.allowDownload}", "allow_feedback" to "${res.allowFeedback}"
        )
    }

    /** Takes the resource fields that the request carries (multipart or JSON), and its files. */
    private fun applyResource(r: Req, res: Resource, u: User) {
        if (r.has("title") && r.f("title").isNullOrBlank()) throw invalid("title", "The title field is required.")
        if (r.files["cover_image"]?.let { isImage(it) } == false) throw invalid("cover_image", "The cover image must be an image.")
        fun text(k: String, set: (String) -> Unit) = r.f(k)?.let(set)
        fun num(k: String, set: (Int) -> Unit) = r.f(k)?.toIntOrNull()?.let(set)
        text("title") { res.title = it }
        text("strand") { res.strand = it }
        text("sub_strand") { res.subStrand = it }
        text("lesson") { res.lesson = it }
        text("author") { res.author = it }
        text("publisher") { res.publisher = it }
        text("publishing_year") { res.publishingYear = it.toIntOrNull() }
        text("publishing_month") { res.publishingMonth = it.toIntOrNull() }
        text("license_id") { res.licenseId = db.licenses.byId(it)?.id()?.toInt() }
        text("description") { res.description = it }
        text("url") { res.url = it }
        text("resource_format") { if (db.formats.byId(it) != null) res.resourceFormat = it }
        text("additional_information") { res.additionalInformation = it }
        if (r.has("keywords")) res.keywords = r.list("keywords").toMutableList()
        if (r.has("suitable_for_ec_year")) res.years = yearIds(r.list("suitable_for_ec_year"))
        if (r.has("subjects")) res.subjects = r.list("subjects").mapNotNull { db.subjects.byId(it)?.id()?.toInt() }.toMutableList()
        if (r.has("user_type")) res.userTypes = r.list("user_type").filter { db.accessibleRights.byId(it) != null }.toMutableList()
        num("allow_download") { res.allowDownload = it }
        num("allow_edit") { res.allowEdit = it }
        num("allow_feedback") { res.allowFeedback = it }
        num("published") { res.published = it }
        num("is_featured") { res.isFeatured = it }
        if (u.type == "admin") num("is_locked") { res.isLocked = it }
        if (staff(u)) num("approval_status") {
            res.approvalStatus = it
            if (it == 1) res.approvedAt = now()
        }
        r.files["cover_image"]?.let { res.cover = store("u${System.nanoTime()}-${it.fileName}", it.bytes, it.mime) }
        r.files["previews"]?.let { res.preview = store("u${System.nanoTime()}-${it.fileName}", it.bytes, it.mime) }
        r.files["full_version_files"]?.let { res.download = store("u${System.nanoTime()}-${it.fileName}", it.bytes, it.mime) }
        res.updatedAt = now()
    }

    private fun yearIds(values: List<String>) =
        values.mapNotNull { v -> db.years.find { it.id() == v || it.title() == v }?.id()?.toInt() }.toMutableList()

    // ---------------------------------------------------------------------------------------------
    // approvals

    private fun approval(r: Req): Approval {
        val u = auth(r)
        return db.approvals.find { it.id == r.id() && (staff(u) || it.userId == u.id) }
            ?: throw notFound("The approval request was not found.")
    }

    private fun submitForApproval(r: Req): Any {
        val u = auth(r)
        val res = resource(r)
        if (res.userId != u.id && !staff(u)) throw forbidden("You may only submit your own resources.")
        val text = r.f("description")?.takeIf { it.isNotBlank() } ?: throw invalid("description", "The description field is required.")
        res.approvalStatus = 0
        val a = Approval((db.approvals.maxOfOrNull { it.id } ?: 0) + 1, res.id, u.id, text, 0, null, now())
        db.approvals += a
        db.users.filter { staff(it) }.forEach { notify(it.id, "approvalrequest", a.id, "New approval request", res.title) }
        return message("The resource has been submitted for approval.")
    }

    private fun approvalAction(r: Req): Any {
        val a = approval(r)
        val u = r.user!!
        if (!staff(u)) throw forbidden()
        a.approvalStatus = when (r.path["action"]?.lowercase()) {
            "approve", "approved", "accept", "1" -> 1
            "reject", "rejected", "decline", "2" -> 2
            "pending", "undo", "0" -> 0
            else -> throw invalid("action", "The selected action is invalid.")
        }
        a.approvedBy = u.id
        a.updatedAt = now()
        val res = db.resources.find { it.id == a.resourceId }
        res?.approvalStatus = a.approvalStatus
        if (a.approvalStatus == 1) res?.approvedAt = now()
        val word = listOf("set back to pending", "approved", "rejected")[a.approvalStatus]
        notify(a.userId, "resource", a.resourceId, "Your resource was $word", res?.title.orEmpty())
        return message("The request has been $word.")
    }

    private fun approvalJson(a: Approval, viewer: User?): Map<String, Any?> {
        val person = { id: Int? ->
            db.users.find { it.id == id }?.let { mapOf("id" to it.id, "name" to it.name, "username" to it.username) }
        }
        return linkedMapOf(
            "id" to a.id, "resource_id" to a.resourceId, "approval_status" to a.approvalStatus,
            "approval_status_name" to listOf("Pending", "Approved", "Rejected")[a.approvalStatus], "description" to a.description,
            "user" to person(a.userId), "approved_by" to person(a.approvedBy),
            // is_editable here: whether the viewer may act on the request (staff, and the resource unlocked unless admin)
            "resource" to db.resources.find { it.id == a.resourceId }?.let { json(it, viewer) + ("is_editable" to if (staff(viewer) && canEdit(it, viewer)) 1 else 0) },
            "created_at" to date(a.createdAt), "updated_at" to date(a.updatedAt ?: a.createdAt)
        )
    }

    // ---------------------------------------------------------------------------------------------
    // news, notifications, contact

    private fun news(r: Req) = db.news.find { it.id == r.id() } ?: throw notFound("The article was not found.")

    private fun canEditNews(n: News, u: User) = staff(u) || (u.type == "teacher_educator" && n.userId == u.id)

    private fun filterNews(r: Req, list: List<News>) = list.filter { n ->
        (r.q("search")?.let { n.title.contains(it, true) || n.body.contains(it, true) } ?: true) &&
            (r.q("category_id")?.let { it == "${n.categoryId}" } ?: true)
    }.sortedByDescending { it.createdAt }

    private fun newsJson(n: News): Map<String, Any?> = linkedMapOf(
        "id" to n.id, "title" to n.title, "body" to n.body, "category_id" to n.categoryId,
        "category_name" to db.newsCategories.byId(n.categoryId)?.title(), "published" to n.published,
        "slug" to n.title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'),
        "summary" to n.body.replace(Regex("<[^>]*>"), "").take(120), "user_id" to n.userId,
        "large_image" to n.image?.let { url(it) }, "medium_image" to n.image?.let { url(it) }, "thumb_image" to n.image?.let { url(it) },
        "user" to db.users.find { it.id == n.userId }?.let { mapOf("id" to it.id, "name" to it.name) },
        "created_at" to date(n.createdAt), "updated_at" to date(n.updatedAt ?: n.createdAt)
    )

    private fun saveArticle(r: Req, old: News?): Any {
        val u = auth(r)
        if (u.type == "student_teacher" || (old != null && !canEditNews(old, u))) throw forbidden()
        val errors = LinkedHashMap<String, List<String>>()
        // an edit checks only the fields it sends
        fun sent(k: String) = old == null || r.has(k)
        if (sent("title") && r.f("title").isNullOrBlank()) errors["title"] = listOf("The title field is required.")
        if (sent("body") && r.f("body").isNullOrBlank()) errors["body"] = listOf("The body field is required.")
        if (sent("category_id") && db.newsCategories.byId(r.f("category_id")) == null) errors["category_id"] = listOf("The selected category is invalid.")
        if (r.files["uploaded_file"]?.let { isImage(it) } == false) errors["cover_image"] = listOf("The cover image must be an image.")
        if (errors.isNotEmpty()) throw invalid(errors)
        val n = old ?: News(id = (db.news.maxOfOrNull { it.id } ?: 0) + 1, userId = u.id, createdAt = now()).also { db.news += it }
        r.f("title")?.let { n.title = it }
        r.f("body")?.let { n.body = it }
        r.f("category_id")?.toIntOrNull()?.let { n.categoryId = it }
        r.f("published")?.toIntOrNull()?.let { n.published = it }
        r.files["uploaded_file"]?.let { n.image = store("u${System.nanoTime()}-${it.fileName}", it.bytes, it.mime) }
        n.updatedAt = now()
        return mapOf("message" to "The article has been saved.", "data" to newsJson(n))
    }

    private fun notice(r: Req): Notice {
        val u = auth(r)
        return db.notifications.find { it.id == r.path["id"] && it.userId == u.id } ?: throw notFound("The notification was not found.")
    }

    /**
     * Notifications are only appended to db.notifications, which the api/notifications routes read
     * back; no push message is sent. The id joins the list size and System.nanoTime(), so a
     * notification added after a delete does not repeat an earlier id.
     */
    private fun notify(user: Int, page: String, model: Int, title: String, line: String) {
        db.notifications += Notice("n${db.notifications.size + 1}-${System.nanoTime()}", user, page, model, title, line, null, now())
    }

    private fun noticeJson(n: Notice): Map<String, Any?> = linkedMapOf(
        "id" to n.id, "read_at" to n.readAt, "created_at" to n.createdAt, "updated_at" to n.createdAt,
        "data" to mapOf("click_action_page" to n.clickActionPage, "model_id" to n.modelId, "title" to n.title, "line" to n.line)
    )

    private fun contact(r: Req): Any {
        val errors = LinkedHashMap<String, List<String>>()
        listOf("name", "email", "subject", "message").forEach {
            if (r.f(it).isNullOrBlank()) errors[it] = listOf("The $it field is required.")
        }
        if (errors["email"] == null && !EMAIL.matches(r.f("email")!!)) errors["email"] = listOf("The email must be a valid email address.")
        if (db.regions.byId(r.f("region_state")) == null) errors["region_state"] = listOf("The selected region or state is invalid.")
        if (errors.isNotEmpty()) throw invalid(errors)
        db.contactMessages += r.fields.mapValues { it.value.lastOrNull() }
        return message("Thank you. We have received your message.")
    }

    // ---------------------------------------------------------------------------------------------
    // helpers

    private fun <T> paged(r: Req, items: List<T>, json: (T) -> Any?): Map<String, Any?> {
        val p = r.page()
        return linkedMapOf(
            "data" to items.drop((p - 1) * PAGE).take(PAGE).map(json),
            "meta" to linkedMapOf(
                "current_page" to p, "last_page" to maxOf(1, (items.size + PAGE - 1) / PAGE), "per_page" to PAGE, "total" to items.size
            )
        )
    }

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())

    private fun date(s: String) = mapOf("date" to s, "timezone_type" to 3, "timezone" to "Asia/Yangon")

    private fun url(name: String) = "$base/files/$name"

    private fun isImage(u: Upload) = u.mime.startsWith("image/") || u.fileName.matches(Regex("(?i).*\\.(png|jpe?g|gif|bmp|tiff?)"))

    private fun store(name: String, bytes: ByteArray, mime: String = ""): String {
        files[name] = Upload(name, mime.takeIf { it.isNotBlank() && '*' !in it } ?: mimeOf(name), bytes)
        return name
    }

    private fun fileJson(name: String): Map<String, Any?> {
        val f = files[name]
        return linkedMapOf(
            "extension" to name.substringAfterLast('.'), "file_name" to (f?.fileName ?: name), "mime_type" to f?.mime,
            "size" to (f?.bytes?.size ?: 0), "human_readable_size" to "${((f?.bytes?.size ?: 0) + 1023) / 1024} KB", "url" to url(name)
        )
    }

    private fun mimeOf(name: String) = mapOf(
        "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif", "pdf" to "application/pdf", "mp4" to "video/mp4", "mp3" to "audio/mpeg"
    )[name.substringAfterLast('.')] ?: "application/octet-stream"

    /** A small file of the kind the name says: the cover for images, a one-page PDF, or a stand-in body. */
    private fun sample(ext: String, png: ByteArray): ByteArray = when (ext) {
        "png" -> png
        "pdf" -> ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").toByteArray()
        else -> "stand-in $ext file of the e-library server".toByteArray()
    }
}
