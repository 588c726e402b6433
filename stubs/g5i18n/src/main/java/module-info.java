// Stand-in for the outside module com.e1c.g5i18n, which no registry serves: a small working replacement (see README.md).
module com.e1c.g5i18n {
	exports com.e1c.g5.i18n;
}
