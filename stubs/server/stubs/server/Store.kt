package stubs.server

import com.google.gson.JsonObject

/*
 * The stand-in server's state: what stubs/server/seed.json holds, read with snake_case keys
 * (mobile_no -> mobileNo). Every field has a default, so Gson keeps the defaults for absent keys.
 * Look-up lists stay plain JSON objects ({"id", "title", ...}) and are answered as they are.
 */

class User(
    var id: Int = 0, var name: String = "", var username: String = "", var email: String = "",
    var mobileNo: String = "", var password: String = "",
    /** the role: admin, manager, teacher_educator or student_teacher */
    var type: String = "student_teacher",
    var userType: String? = null, var ecCollege: Int? = null,
    /** 0 waiting for a manager, 1 approved, 2 blocked */
    var approved: Int = 0,
    var verified: Boolean = true, var otp: String? = null,
    var notificationChannel: MutableList<String> = mutableListOf("email"), var subscribeToNewResources: Int = 1,
    var suitableForEcYear: MutableList<Int> = mutableListOf(), var subjects: MutableList<Int> = mutableListOf(),
    var thumbImage: String? = null, var createdAt: String = "2024-01-01 08:00:00", var updatedAt: String? = null
)

class Resource(
    var id: Int = 0, var title: String = "", var resourceFormat: String = "document",
    var subjects: MutableList<Int> = mutableListOf(), var years: MutableList<Int> = mutableListOf(),
    var licenseId: Int? = null, var author: String = "", var publisher: String = "",
    var publishingYear: Int? = null, var publishingMonth: Int? = null,
    var strand: String = "", var subStrand: String = "", var lesson: String = "", var description: String = "",
    var keywords: MutableList<String> = mutableListOf(), var url: String = "", var additionalInformation: String = "",
    /** the accessible rights (role ids) */
    var userTypes: MutableList<String> = mutableListOf(),
    var allowDownload: Int = 1, var allowEdit: Int = 0, var allowFeedback: Int = 1, var published: Int = 0,
    var isFeatured: Int = 0, var isLocked: Int = 0,
    /** null a draft never submitted, 0 pending, 1 approved, 2 rejected */
    var approvalStatus: Int? = null, var approvedAt: String? = null,
    var userId: Int = 0, var totalDownloads: Int = 0, var totalPageViews: Int = 0,
    var createdAt: String = "", var updatedAt: String? = null,
    /** file names served under /files/ */
    var cover: String? = null, var preview: String? = null, var download: String? = null
)

class Review(
    var id: Int = 0, var resourceId: Int = 0, var userId: Int = 0, var rating: Int = 0, var comment: String = "", var createdAt: String = ""
)

class Favourite(var userId: Int = 0, var resourceId: Int = 0)

class Relation(var id: Int = 0, var resourceId: Int = 0, var relatedResourceId: Int = 0, var createdAt: String = "2024-01-01 08:00:00")

class Approval(
    var id: Int = 0, var resourceId: Int = 0, var userId: Int = 0, var description: String = "",
    var approvalStatus: Int = 0, var approvedBy: Int? = null, var createdAt: String = "", var updatedAt: String? = null
)

class News(
    var id: Int = 0, var title: String = "", var body: String = "", var categoryId: Int = 1, var published: Int = 1,
    var userId: Int = 1, var image: String? = null, var createdAt: String = "", var updatedAt: String? = null
)

class Notice(
    var id: String = "", var userId: Int = 0, var clickActionPage: String = "", var modelId: Int = 0,
    var title: String = "", var line: String = "", var readAt: String? = null, var createdAt: String = ""
)

class Store(
    val users: MutableList<User> = mutableListOf(),
    /** role id -> its name */
    val roles: Map<String, String> = mapOf(),
    /** {"id", "title", "role"}: the role a sign-up of this type gets */
    val userTypes: List<JsonObject> = listOf(),
    val colleges: List<JsonObject> = listOf(),
    val subjects: List<JsonObject> = listOf(),
    val formats: List<JsonObject> = listOf(),
    val licenses: List<JsonObject> = listOf(),
    val years: List<JsonObject> = listOf(),
    val accessibleRights: List<JsonObject> = listOf(),
    val notificationChannels: List<JsonObject> = listOf(),
    val regions: List<JsonObject> = listOf(),
    val reportTypes: List<JsonObject> = listOf(),
    val resources: MutableList<Resource> = mutableListOf(),
    val reviews: MutableList<Review> = mutableListOf(),
    val favourites: MutableList<Favourite> = mutableListOf(),
    val related: MutableList<Relation> = mutableListOf(),
    val approvals: MutableList<Approval> = mutableListOf(),
    val newsCategories: List<JsonObject> = listOf(),
    val news: MutableList<News> = mutableListOf(),
    val slides: List<JsonObject> = listOf(),
    /** {"category": general | learning | e-library, "question", "answer"} */
    val faqs: List<JsonObject> = listOf(),
    /** about, disclaimer, contact: {"title", "body"} */
    val pages: Map<String, JsonObject> = mapOf(),
    val notifications: MutableList<Notice> = mutableListOf(),
    val reports: MutableList<Map<String, Any?>> = mutableListOf(),
    val contactMessages: MutableList<Map<String, String?>> = mutableListOf()
)

fun JsonObject.id(): String = get("id").asString

fun JsonObject.title(): String = get("title").asString

fun List<JsonObject>.byId(id: Any?): JsonObject? = find { id != null && it.id() == id.toString() }
