/*
 * Declares the library server's endpoints for Retrofit as RxJava 2 Observables, and
 * ProvideRetrofit turns the interface into a live client. Nothing goes over the network until a
 * returned Observable is subscribed, and each subscription makes its own request. Paths carry no
 * leading slash, so they resolve under the base URL's path. @Body RequestBody values are sent as
 * given, so the caller fixes their JSON and media type, while Retrofit encodes @FieldMap and
 * @PartMap calls as form or multipart bodies. Gson decodes every answer into the model named as
 * the Observable's type.
 */
package comm.comquas.elibrary.call

import comm.comquas.elibrary.model.*
import comm.comquas.elibrary.model.home.*
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.*

/**
 * The library server's API. Every call takes the header map first (Accept, Content-Type,
 * Authorization and X-App-Locale as the screen builds it). Paths under "api/member/" need a
 * bearer token; plain {message} answers are read through the small message models.
 */
interface ApiService {

    // Auth and account

    /** OAuth password grant, and the refresh_token grant with the same body shape. */
    @POST("oauth/token")
    fun callLogin(@HeaderMap headers: Map<String, String>, @Body body: RequestBody): Observable<LoginModel>

    // Sends no body, so whatever the server needs to end the session must travel in the header
    // map.
    @POST("api/logout")
    fun callLogout(@HeaderMap headers: Map<String, String>): Observable<LogoutModel>

    // The registration body goes out exactly as the caller built it. The answer is a
    // RegisterModel, separate from the LoginModel that the token calls return.
    @POST("api/register")
    fun callRegister(@HeaderMap headers: Map<String, String>, @Body body: RequestBody): Observable<RegisterModel>

    /** JSON {"otp_code"} */
    @POST("api/register/verify")
    fun callOTP(@HeaderMap headers: Map<String, String>, @Body body: RequestBody): Observable<OTPModel>

    /** JSON {"credential"}: the phone number or e-mail of the account */
    @POST("api/register/resend")
    fun callResendOTP(@HeaderMap headers: Map<String, String>, @Body body: RequestBody): Observable<ResendOTPModel>

    /** JSON {"credential"} */
    @POST("api/password/forgot")
    fun callForgotPassword(@HeaderMap headers: Map<String, String>, @Body body: RequestBody): Observable<ResendOTPModel>

    /** JSON {"current_password","password","password_confirmation"} */
    @POST("api/me/password")
    fun callChangePassword(@HeaderMap headers: Map<String, String>, @Body body: RequestBody): Observable<ResendOTPModel>

    // Returns the signed-in user's profile. callUpdateProfile uses the same path with PUT but
    // decodes a LoginModel instead of MeModel.
    @GET("api/me")
    fun callMe(@HeaderMap headers: Map<String, String>): Observable<MeModel>

    /** Answers with the (re-issued) access token. */
    @PUT("api/me")
    fun callUpdateProfile(@HeaderMap headers: Map<String, String>, @Body body: RequestBody): Observable<LoginModel>

    // Look-up lists

    @GET("api/years")
    fun callYearStudyTeachingList(@HeaderMap headers: Map<String, String>): Observable<ArrayList<YearStudyTeachingListModel>>

    // Like the other calls typed ArrayList here, this one expects a bare JSON array at the top
    // level, not an object wrapping data.
    @GET("api/subjects")
    fun callSubjectList(@HeaderMap headers: Map<String, String>): Observable<ArrayList<SubjectListModel>>

    // Returns the same subjects, but the answer is an object decoded as SubjectListNavModel
    // instead of an array.
    @GET("api/subjects/nav")
    fun callSubjectListNav(@HeaderMap headers: Map<String, String>): Observable<SubjectListNavModel>

    // Licence entries decode as LicenseListModel. Like the other look-ups, this call has no page
    // query, so the whole list comes at once.
    @GET("api/licenses")
    fun callLicenseList(@HeaderMap headers: Map<String, String>): Observable<ArrayList<LicenseListModel>>

    // The ids of these entries are what callResourceFormat takes as slug.
    @GET("api/formats")
    fun callResourceFormatList(@HeaderMap headers: Map<String, String>): Observable<ArrayList<ResourceFormatListModel>>

    // Entries decode to AccessibleRightModel, whose local isSelected starts false on every fetch
    // because the JSON never carries it.
    @GET("api/accessible-rights")
    fun callAccessibleRight(@HeaderMap headers: Map<String, String>): Observable<ArrayList<AccessibleRightModel>>

    @GET("api/user-types")
    fun callUserTypes(@HeaderMap headers: Map<String, String>): Observable<ArrayList<UserTypeModel>>

    // Notification channels arrive whole, with no paging.
    @GET("api/notification-channels")
    fun callNotificationChannel(@HeaderMap headers: Map<String, String>): Observable<ArrayList<NotificationChannelModel>>

    @GET("api/colleges")
    fun callEducationCollege(@HeaderMap headers: Map<String, String>): Observable<ArrayList<EducationCollegeModel>>

    @GET("api/regions")
    fun callRegionState(@HeaderMap headers: Map<String, String>): Observable<ArrayList<RegionStateModel>>

    // Home and browsing

    @GET("api/slides")
    fun callSlideList(@HeaderMap headers: Map<String, String>): Observable<SlideListModel>

    // Featured resources come in one object with no page parameter, unlike the latest list below.
    @GET("api/resources/featured")
    fun callFeatureResource(@HeaderMap headers: Map<String, String>): Observable<FeatureResourceModel>

    // page is a non-null Int, so ?page=N is always in the URL and the caller keeps track of the
    // page number.
    @GET("api/resources/latest")
    fun callLatestResource(@HeaderMap headers: Map<String, String>, @Query("page") page: Int): Observable<LatestResourceModel>

    /** slug: a subject's slug or id */
    @GET("api/subjects/{slug}/resources")
    fun callResourceSubject(
        @HeaderMap headers: Map<String?, String?>,
        @Path("slug") slug: String,
        @Query("page") page: Int
    ): Observable<ResourceSubjectModel>

    /** slug: a format's id */
    @GET("api/formats/{slug}/resources")
    fun callResourceFormat(
        @HeaderMap headers: Map<String, String>,
        @Path("slug") slug: String,
        @Query("page") page: Int
    ): Observable<SearchModel>

    /** Advanced search: title, subject, year, license, resource_format, keywords, strand, sub_strand, page */
    @GET("api/resources/search")
    fun callSearch(@HeaderMap headers: Map<String, String>, @QueryMap query: Map<String, String>): Observable<SearchModel>

    /** E-library list: search, subject, resource_format, page */
    @GET("api/resources")
    fun callSearchInELibrary(@HeaderMap headers: Map<String, String>, @QueryMap query: Map<String, String>): Observable<SearchModel>

    // Resource detail and actions

    @GET("api/resources/{id}")
    fun callGuestResourceDetail(@HeaderMap headers: Map<String, String>, @Path("id") resourceId: Int): Observable<ResourceDetailModel>

    // Member twin of callGuestResourceDetail, taking the same id and returning the same
    // ResourceDetailModel. It sits under api/member/, so it needs the bearer token.
    @GET("api/member/resources/{id}")
    fun callUserResourceDetail(@HeaderMap headers: Map<String, String>, @Path("id") resourceId: Int): Observable<ResourceDetailModel>

    // GET pages through the reviews, and the POST on this same path below writes one.
    @GET("api/resources/{id}/reviews")
    fun callReview(
        @HeaderMap headers: Map<String, String>,
        @Path("id") resourceId: Int,
        @Query("page") page: Int
    ): Observable<ReviewModel>

    /** Fields: resource_id, rating, comment */
    @FormUrlEncoded
    @POST("api/resources/{id}/reviews")
    fun callWriteReviewModel(
        @HeaderMap headers: Map<String, String>,
        @Path("id") resourceId: Int,
        @FieldMap fields: Map<String, String>
    ): Observable<WriteReviewModel>

    // Returns a bare array decoded with ReviewTypeModel.
    @GET("api/report-types")
    fun callReportType(@HeaderMap headers: Map<String, String>): Observable<ArrayList<ReviewTypeModel>>

    /** Fields: resource_id, report_type, comment */
    @FormUrlEncoded
    @POST("api/resources/{id}/reports")
    fun callReport(
        @HeaderMap headers: Map<String, String>,
        @Path("id") resourceId: Int,
        @FieldMap fields: Map<String, String>
    ): Observable<WriteReviewModel>

    // Add and remove share this path and differ only by method. Neither sends a body, and both
    // decode to ManageResourceActionModel.
    @POST("api/resources/{id}/favourite")
    fun callAddToFavourite(@HeaderMap headers: Map<String, String>, @Path("id") resourceId: Int): Observable<ManageResourceActionModel>

    @DELETE("api/resources/{id}/favourite")
    fun callRemoveFromFavourite(@HeaderMap headers: Map<String, String>, @Path("id") resourceId: Int): Observable<ManageResourceActionModel>

    // Uses the same URL as the guest detail GET and the JSON edit PUT, so the method alone decides
    // which of the three runs.
    @DELETE("api/resources/{id}")
    fun callDeleteResource(@HeaderMap headers: Map<String, String>, @Path("id") resourceId: Int): Observable<ManageResourceActionModel>

    /** Copies the resource into a new draft version; answers with the new id. Field: resource_id */
    @FormUrlEncoded
    @POST("api/resources/{id}/versions")
    fun callNewVersionId(
        @HeaderMap headers: Map<String, String>,
        @Path("id") resourceId: Int,
        @FieldMap fields: Map<String, String>
    ): Observable<NewVersionIdModel>

    // Differs from the related-links calls below: this path has no add or remove counterpart and
    // decodes to RelatedResourceModel.
    @GET("api/resources/{id}/related")
    fun callRelatedResource(@HeaderMap headers: Map<String, String>, @Path("id") resourceId: Int): Observable<RelatedResourceModel>

    // Upload, edit, related links and approval

    /** Parts "cover_image", "previews", "full_version_files" plus the form fields */
    @Multipart
    @POST("api/resources")
    fun callUploadResource(
        @HeaderMap headers: Map<String, String>,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part coverImage: MultipartBody.Part,
        @Part previews: MultipartBody.Part?,
        @Part fullVersionFiles: MultipartBody.Part?
    ): Observable<NewVersionResourceModel>

    /** Multipart edit (fields carry _method=PUT) */
    @Multipart
    @POST("api/resources/{id}")
    fun callNewVersionResource(
        @HeaderMap headers: Map<String, String>,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part coverImage: MultipartBody.Part?,
        @Part previews: MultipartBody.Part?,
        @Part fullVersionFiles: MultipartBody.Part?,
        @Path("id") resourceId: Int
    ): Observable<NewVersionResourceModel>

    /** JSON edit; answers with the edited fields */
    @PUT("api/resources/{id}")
    fun callEditResource(
        @HeaderMap headers: Map<String, String>,
        @Path("id") resourceId: Int,
        @Body body: RequestBody
    ): Observable<EditResourceModel>

    /** Part "description" */
    @Multipart
    @POST("api/resources/{id}/approval")
    fun callSubmitForApproval(
        @HeaderMap headers: Map<String, String>,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Path("id") resourceId: Int
    ): Observable<ManageResourceActionModel>

    // Returns the links already attached to the resource. Add and remove below take this
    // resource's id and the linked resource's id as two path segments.
    @GET("api/resources/{id}/related-links")
    fun callResourceRelated(@HeaderMap headers: Map<String, String>, @Path("id") resourceId: Int): Observable<ResourceRelatedListModel>

    // POST attaches and DELETE detaches the same pair, and both answers decode to
    // RemoveResourceRelatedModel.
    @POST("api/resources/{id}/related-links/{relatedId}")
    fun callAddResourceRelated(
        @HeaderMap headers: Map<String, String>,
        @Path("id") resourceId: Int,
        @Path("relatedId") relatedResourceId: Int
    ): Observable<RemoveResourceRelatedModel>

    @DELETE("api/resources/{id}/related-links/{relatedId}")
    fun callRemoveResourceRelated(
        @HeaderMap headers: Map<String, String>,
        @Path("id") resourceId: Int,
        @Path("relatedId") relatedResourceId: Int
    ): Observable<RemoveResourceRelatedModel>

    /** Candidates to relate: search, page */
    @GET("api/resources/related-search")
    fun callSearchInRelated(@HeaderMap headers: Map<String, String>, @QueryMap query: Map<String, String>): Observable<SearchModel>

    /** approvedBy: the approval status to list (0 pending, 1 approved, 2 rejected), or all */
    @GET("api/approvals")
    fun callManageResourceList(
        @HeaderMap headerMap: Map<String, String>,
        @Query("page") page: Int,
        @Query("approval_status") approvedBy: Int?
    ): Observable<ManageResourceListModel>

    // id is a String here although the approval ids in the list and detail models are Int, so
    // callers pass the id as text.
    @GET("api/approvals/{id}")
    fun callApprovalDetailModel(@HeaderMap headers: Map<String, String>, @Path("id") id: String): Observable<ApprovalDetailModel>

    // action is a free path segment that Retrofit URL-encodes. No body is sent, so the id and the
    // action alone choose the outcome.
    @POST("api/approvals/{id}/{action}")
    fun callManageResourceAction(
        @HeaderMap headerMap: Map<String, String>,
        @Path("id") resourceId: String,
        @Path("action") action: String
    ): Observable<ManageResourceActionModel>

    // Users

    /** search, page */
    @GET("api/users")
    fun callManageUser(@HeaderMap headers: Map<String, String>, @QueryMap query: Map<String, String>): Observable<ManageUserModel>

    /** action: approve, block or undo */
    @POST("api/users/{id}/{action}")
    fun callManageUserAction(
        @HeaderMap headers: Map<String, String>,
        @Path("id") id: String,
        @Path("action") action: String
    ): Observable<ManageUserActionModel>

    /** Fields: ec_college, user_type */
    @FormUrlEncoded
    @PUT("api/users/{id}")
    fun callEditUser(
        @HeaderMap headers: Map<String, String>,
        @Path("id") id: Int,
        @FieldMap fields: Map<String, String>
    ): Observable<EditUserModel>

    /** Users a teacher educator may see: search, page */
    @GET("api/users/visible")
    fun callViewUser(@HeaderMap headers: Map<String, String>, @QueryMap query: Map<String, String>): Observable<ViewUserModel>

    // Profile lists

    @GET("api/me/resources")
    fun callUploadedResourceList(@HeaderMap headers: Map<String, String>, @Query("page") page: Int): Observable<UploadedResourceListModel>

    // Returns one page of favourites, decoded into FavouriteListModel, whose meta gives the page
    // served.
    @GET("api/me/favourites")
    fun callFavouriteList(@HeaderMap headers: Map<String, String>, @Query("page") page: Int): Observable<FavouriteListModel>

    // News and announcements

    /** sort, direction, page, search, category_id */
    @GET("api/news")
    fun callNewsAndAnnouncement(@HeaderMap headers: Map<String, String>, @QueryMap query: Map<String, String>): Observable<NewsAndAnnouncementModel>

    // Guest news detail. The member variant below returns the same model under api/member/.
    @GET("api/news/{id}")
    fun callNewsAndAnnouncementDetail(@HeaderMap headers: Map<String, String>, @Path("id") id: Int): Observable<NewsAndAnnouncementDetailModel>

    // Needs the bearer token because it sits under api/member/, and it decodes the same way as the
    // guest call above.
    @GET("api/member/news/{id}")
    fun callNewsAndAnnouncementDetailMember(@HeaderMap headers: Map<String, String>, @Path("id") id: Int): Observable<NewsAndAnnouncementDetailModel>

    @GET("api/news/categories")
    fun callArticleCategoryList(@HeaderMap headers: Map<String, String>): Observable<ArrayList<ArticleCategoryListModel>>

    /** The articles one may manage: search, category_id, page */
    @GET("api/articles")
    fun callArticleList(@HeaderMap headers: Map<String, String>, @QueryMap query: Map<String, String>): Observable<ArticleListModel>

    /** Part "uploaded_file" plus title, category_id, body, published */
    @Multipart
    @POST("api/articles")
    fun callAddNewAndAnnouncement(
        @HeaderMap headers: Map<String, String>,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part coverImage: MultipartBody.Part?
    ): Observable<NewsAndAnnouncementDetailModel>

    /** As add, with _method=put */
    @Multipart
    @POST("api/articles/{id}")
    fun callEditNewAndAnnouncement(
        @HeaderMap headers: Map<String, String>,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part coverImage: MultipartBody.Part?,
        @Path("id") id: Int
    ): Observable<NewsAndAnnouncementDetailModel>

    // Notifications

    @GET("api/notifications")
    fun callNotificationList(@HeaderMap headers: Map<String, String>, @Query("page") page: Int): Observable<NotificationListModel>

    // Notification ids are Strings. Mark-read (POST) and delete (DELETE) both answer through the
    // small ResendOTPModel message model.
    @POST("api/notifications/{id}/read")
    fun callMarkAsReadNotification(@HeaderMap headers: Map<String, String>, @Path("id") id: String): Observable<ResendOTPModel>

    // Deleting answers with a message, not the remaining list, so a screen showing the list must
    // drop the row itself or reload.
    @DELETE("api/notifications/{id}")
    fun callDeleteNotification(@HeaderMap headers: Map<String, String>, @Path("id") id: String): Observable<ResendOTPModel>

    // Pages, contact and FAQ (a page has the shape of a news item: data.title, body, medium_image)

    @GET("api/pages/about")
    fun callAboutUs(@HeaderMap headers: Map<String, String>): Observable<NewsAndAnnouncementDetailModel>

    // The about, disclaimer and contact pages differ only by the last path segment, and all three
    // decode as a news detail.
    @GET("api/pages/disclaimer")
    fun callDisclaimer(@HeaderMap headers: Map<String, String>): Observable<NewsAndAnnouncementDetailModel>

    @GET("api/pages/contact")
    fun callContactUs(@HeaderMap headers: Map<String, String>): Observable<NewsAndAnnouncementDetailModel>

    /** JSON: name, email, subject, message, region_state, phone_no, organization */
    @POST("api/contact")
    fun callContactForm(@HeaderMap headers: Map<String, String>, @Body body: RequestBody): Observable<ResendOTPModel>

    // The four FAQ calls share FAQAllModel. This one returns every category, and the three below
    // return one category each.
    @GET("api/faqs")
    fun callFAQAll(@HeaderMap headers: Map<String, String>): Observable<FAQAllModel>

    @GET("api/faqs/general")
    fun callFAQGeneralCategory(@HeaderMap headers: Map<String, String>): Observable<FAQAllModel>

    @GET("api/faqs/learning")
    fun callFAQLearningCategory(@HeaderMap headers: Map<String, String>): Observable<FAQAllModel>

    @GET("api/faqs/e-library")
    fun callFAQELibraryCategory(@HeaderMap headers: Map<String, String>): Observable<FAQAllModel>
}
