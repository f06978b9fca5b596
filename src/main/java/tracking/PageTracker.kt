package tracking

import android.app.Application
import android.content.Context
import com.drasanix.talkingdata.UserTrace
import com.tendcloud.tenddata.TalkingDataGender
import com.tendcloud.tenddata.TalkingDataProfileType

/**
 * The names the screens and modules call UserTrace by: page tracking, the user id, the OAID and
 * the profile mappings. A missing type or gender maps to the unknown one.
 */
object PageTracker {
    fun trackPage(ctx: Context, begin: Boolean, pageName: String) = UserTrace.onPageAction(ctx, begin, pageName)

    fun track(ctx: Context, begin: Boolean, pageName: String) = UserTrace.onPageAction(ctx, begin, pageName)

    fun tracePage(ctx: Context, begin: Boolean, pageName: String) = UserTrace.onPageAction(ctx, begin, pageName)

    fun getOaid(): String? = UserTrace.oaid

    fun saveUserId(id: String) {
        UserTrace.userId = id
    }

    fun currentUserId(): String? = UserTrace.userId

    fun toProfileType(type: String?): TalkingDataProfileType = UserTrace.getProfileType(type ?: "")

    fun toGender(gender: String?): TalkingDataGender = UserTrace.getGender(gender ?: "")

    fun saveChannel(app: Application, channel: String?) = UserTrace.saveChannel(app, channel)

    fun reportInstall(app: Application) = UserTrace.reportInstall(app)
}
