// Stand-in for the outside module com.e1c.jcip.annotations, which no registry serves: a small working replacement (see README.md).
// Required by the library, which uses none of its members, so it exports nothing.
module com.e1c.jcip.annotations {
}
