// Stand-in for the outside module com.e1c.g5rt.exceptions, which no registry serves: a small working replacement (see README.md).
module com.e1c.g5rt.exceptions {
	exports com.e1c.g5rt.exceptions.model;
}
