/*
 * Declares the texts of the exception types. The Messages proxy uses the @RuString pattern for
 * Russian, and otherwise the same-named property in the language's properties file, falling back
 * to Russian.
 */
package com.e1c.g5rt.server.webflux.support.failures.exceptions;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

/**
 * Localized texts of the exception types.
 */
@Localizable
interface IMessageList {

    /**
     * Shared proxy; each call formats its text for the locale current on the calling thread.
     */
    IMessageList Messages = LocalizableFactory.create(IMessageList.class);

    @RuString("Внутренняя ошибка сервера. Обратитесь к администратору.")
    String error_contact_administrator();
}
