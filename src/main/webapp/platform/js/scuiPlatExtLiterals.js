/*
 * Texts of the platform's client side, in one place so that a localized copy can replace them.
 */
sc.plat.Literals = {
	"loadingText": "Loading...",
	"okText": "OK",
	"cancelText": "Cancel"
};
