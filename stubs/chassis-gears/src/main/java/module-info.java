// Stand-in for the outside module com.e1c.chassis.gears, which no registry serves: a small working replacement (see README.md).
module com.e1c.chassis.gears {
	exports com.e1c.chassis.gears.base;
	exports com.e1c.chassis.gears.bytesize;
}
