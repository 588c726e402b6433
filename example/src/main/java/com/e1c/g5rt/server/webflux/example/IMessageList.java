package com.e1c.g5rt.server.webflux.example;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

/**
 * Localized texts of the example.
 */
@Localizable
interface IMessageList {

	IMessageList Messages = LocalizableFactory.create(IMessageList.class);

	/**
	 * {0} is the kind of failure.
	 */
	@RuString("Пример ошибки: {0}.")
	String exampleFailure(String kind);
}
