// The project's own page script. doLoading(id): while the server loads, ask for the page every two seconds, counting the
// tries in the element with that id, and reload the page once the answer is no longer the loading page.
function doLoading(id, tries) {
	tries = tries || 0;
	$.get(window.location.href).done(function (data) {
		if (data.indexOf('id="' + id + '"') < 0) {
			window.location.reload();
		} else {
			$('#' + id).text('Loading..... (' + (tries + 1) + ')');
			setTimeout(function () { doLoading(id, tries + 1); }, 2000);
		}
	}).fail(function () {
		setTimeout(function () { doLoading(id, tries + 1); }, 2000);
	});
}
