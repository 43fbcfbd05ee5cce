// The map page of MapActivity: once it has loaded, a page with a single pin scrolls the map to the
// offsets it holds in #mapX and #mapY.
$(window).on('load', function () {
    var x = $('#mapX'), y = $('#mapY');
    if (x.length && y.length) {
        window.scrollTo(parseFloat(x.val()), parseFloat(y.val()));
    }
});
