/*
 * Gathers the entity and composite specs into lists and hands them, with the shortcut count and
 * the menu, to Koin through one module. The entity list is built when the file loads, while the
 * composite list is only built the first time it is read. Each registry is created once, when Koin
 * is first asked for it, from these values.
 */
package com.dratetor.gen2.ui.generated

import com.dratetor.gen2.ui.composite.CompositeRegistry
import com.dratetor.gen2.ui.composite.CompositeSpec
import com.dratetor.gen2.ui.crud.EntityRegistry
import com.dratetor.gen2.ui.crud.EntitySpec
import com.dratetor.gen2.ui.generated.composites.calendarEventAttendeesComposite
import com.dratetor.gen2.ui.generated.composites.companyChatComposite
import com.dratetor.gen2.ui.generated.composites.groupsComposite
import com.dratetor.gen2.ui.generated.composites.myDetailsComposite
import com.dratetor.gen2.ui.generated.composites.scheduleComposite
import com.dratetor.gen2.ui.generated.composites.tenantComposite
import com.dratetor.gen2.ui.generated.composites.usersComposite
import com.dratetor.gen2.ui.generated.entities.appUserSpec
import com.dratetor.gen2.ui.generated.entities.auditHeaderSpec
import com.dratetor.gen2.ui.generated.entities.auditLineSpec
import com.dratetor.gen2.ui.generated.entities.calendarEventAttendeeSpec
import com.dratetor.gen2.ui.generated.entities.calendarEventSpec
import com.dratetor.gen2.ui.generated.entities.companyMessageSpec
import com.dratetor.gen2.ui.generated.entities.fcpAppUserLinkSpec
import com.dratetor.gen2.ui.generated.entities.fcpUserGroupLinkSpec
import com.dratetor.gen2.ui.generated.entities.reportColumnSpec
import com.dratetor.gen2.ui.generated.entities.reportParamSpec
import com.dratetor.gen2.ui.generated.entities.reportSectionSpec
import com.dratetor.gen2.ui.generated.entities.reportSpec
import com.dratetor.gen2.ui.generated.entities.screenUserGroupLinkSpec
import com.dratetor.gen2.ui.generated.entities.tenantSpec
import com.dratetor.gen2.ui.generated.entities.userGroupSpec
import com.dratetor.gen2.ui.generated.entities.userGroupUserLinkSpec
import com.dratetor.gen2.ui.generated.entities.userTenantLinkSpec
import com.dratetor.gen2.ui.keys.ShortcutKeys
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Seventeen entity specs, passed to EntityRegistry together with entityNames.
 */
public val entitySpecs: List<EntitySpec> = listOf(
    appUserSpec,
    auditHeaderSpec,
    auditLineSpec,
    calendarEventSpec,
    calendarEventAttendeeSpec,
    companyMessageSpec,
    fcpAppUserLinkSpec,
    fcpUserGroupLinkSpec,
    reportSpec,
    reportColumnSpec,
    reportParamSpec,
    reportSectionSpec,
    screenUserGroupLinkSpec,
    tenantSpec,
    userGroupSpec,
    userGroupUserLinkSpec,
    userTenantLinkSpec,
)

/**
 * Seven composites, in the same order as the seven FORM screens in menuSpec; the lazy delegate
 * defers reading them until first access, such as when Koin first builds CompositeRegistry.
 */
public val compositeSpecs: List<CompositeSpec> by lazy { listOf(
    calendarEventAttendeesComposite,
    scheduleComposite,
    companyChatComposite,
    tenantComposite,
    groupsComposite,
    usersComposite,
    myDetailsComposite,
) }

/** Number of screens with a nav shortcut. */
public const val screenShortcutKeys: Int = 2

/** Koin module for the generated registries and settings. */
public val generatedModule: Module = module {
    // Koin single: one instance, created on first request and then shared.
    single { EntityRegistry(entitySpecs, entityNames) }
    single { CompositeRegistry(compositeSpecs) }
    // Schedule (shortcut 1) and CompanyChat (shortcut 2) in menuSpec give the count of 2 passed
    // here.
    single { ShortcutKeys(screenShortcutKeys) }
    // Every consumer that asks Koin for MenuSpec gets this same menuSpec value.
    single { menuSpec }
}
