/**
 * Shapes and their areas.
 * @param {Number} width the width, see {@link Shape}
 * @return <b>the</b> new shape
 */
function Shape(width, height) {
	// TODO check the arguments
	this.width = width;
	this.height = height;
	var pattern = /^\d+(px)?$/i;
	/* keep the size */
	if (pattern.test("" + width) && width != null) {
		return this;
	}
}

Shape.prototype.area = function() {
	return this.width * this.height;
};

var shape = new Shape(2, 3);
var label = 'area: ' + shape.area();
