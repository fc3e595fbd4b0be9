/*
 * Encodes the course list as JSON and stores it under "courses" for the account, only while the
 * lease is current.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.data.account.AccountSession
import cn.lorreza.lightxgbeta.domain.Course

internal fun CampusRepository.writeCourses(
    lease: AccountSession.Lease,
    account: String,
    next: List<Course>,
) =
    accountSession.ifCurrent(lease) {
        store().write("courses", account, CourseJson.encode(next))
    }
