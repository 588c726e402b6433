// Stand-in for the outside module com.e1c.g5rt.server.templates, which no registry serves: a small working replacement (see README.md).
module com.e1c.g5rt.server.templates {
	exports com.e1c.g5rt.server.templates;
}
