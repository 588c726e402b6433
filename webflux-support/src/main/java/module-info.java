/**
 * Declares which modules the library reads, which packages other modules may compile against, and
 * which packages frameworks may reach by reflection. A module marked transitive is read by every
 * module that reads this one, so its types can appear in the exported API.
 */
module com.e1c.g5rt.server.webflux.support {
	requires transitive com.e1c.annotations;
	requires transitive com.e1c.jcip.annotations;
	requires transitive com.e1c.g5i18n;
	requires transitive com.e1c.chassis.gears;
	requires com.e1c.chassis.app.instance.api;
	requires com.e1c.g5rt.exceptions;
	// Static: Lombok is needed when compiling and may be absent at run time.
	requires static lombok;
	requires transitive spring.beans;
	requires spring.context;
	requires transitive spring.core;
	requires transitive spring.web;
	requires spring.webflux;
	requires org.slf4j;
	requires com.google.common;
	requires org.reactivestreams;
	requires transitive reactor.core;
	requires com.fasterxml.jackson.databind;
	requires com.fasterxml.jackson.annotation;
	requires com.fasterxml.jackson.core;
	requires com.e1c.g5rt.server.templates;

	exports com.e1c.g5rt.server.webflux.support.failures.mapping;
	exports com.e1c.g5rt.server.webflux.support.failures.exceptions;
	exports com.e1c.g5rt.server.webflux.support.proxy;
	exports com.e1c.g5rt.server.webflux.support.streams;

	// Qualified opens allow deep reflection into a package only for the modules listed after it.
	opens com.e1c.g5rt.server.webflux.support.proxy.internal to spring.context, spring.beans, spring.core,
			com.e1c.g5i18n;
	opens com.e1c.g5rt.server.webflux.support.failures.mapping to spring.context, spring.beans, spring.core,
			com.fasterxml.jackson.databind;
	opens com.e1c.g5rt.server.webflux.support.failures.mapping.internal to spring.context, spring.beans, spring.core,
			com.e1c.g5i18n;
	opens com.e1c.g5rt.server.webflux.support.failures.mapping.internal.handlers to spring.context, spring.beans,
			spring.core, spring.webflux, com.e1c.g5i18n;
	opens com.e1c.g5rt.server.webflux.support.failures.exceptions to com.fasterxml.jackson.databind,
			com.e1c.g5i18n;
	opens com.e1c.g5rt.server.webflux.support.streams to com.e1c.g5i18n;

	// Opened to all modules but not exported, so any module can read its resources and reflect
	// into it, while its types stay outside the compile-time API.
	opens com.e1c.g5rt.server.webflux.support.failures.templates;
}
