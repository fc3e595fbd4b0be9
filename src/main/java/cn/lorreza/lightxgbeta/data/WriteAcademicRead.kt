/*
 * Saves an academic snapshot for one service and account inside a store transaction. Nothing is
 * written once the account lease is no longer current.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.data.account.AccountSession
import cn.lorreza.lightxgbeta.domain.AcademicServices
import cn.lorreza.lightxgbeta.domain.AcademicSnapshot

internal suspend fun CampusRepository.writeAcademicRead(lease: AccountSession.Lease, service: String, account: String, next: AcademicSnapshot) {
    // 仅当租约仍属于当前会话时才写入。
    accountSession.ifCurrent(lease) {
        store().transaction {
            /* 按服务对应的表写入当前记录与归档。 */
            store().write(AcademicServices.tables.getValue(service), account, AcademicRecordsJson.encode(next))
            // The same encoding is also written under an archive key built from the account and
            // the snapshot. An unknown service makes getValue throw before either write happens.
            store().write(AcademicServices.tables.getValue(service), academicArchive(account, next), AcademicRecordsJson.encode(next))
        }
    }
}
