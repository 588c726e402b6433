// Stand-in for the outside module com.e1c.chassis.app.instance.api, which no registry serves: a small working replacement (see README.md).
module com.e1c.chassis.app.instance.api {
	exports com.e1c.chassis.app.instance.api;
}
