// Stand-in for the outside module com.e1c.annotations, which no registry serves: a small working replacement (see README.md).
module com.e1c.annotations {
	exports com.e1c.annotations;
}
