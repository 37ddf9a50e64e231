package pt.beware.mysight.routes;

/**
 * The public face of BaseIconMaker: its statics (drawLocationBitmap, createDiscountIcon) are
 * reached as IconMaker.* from outside this package.
 */
public class IconMaker extends BaseIconMaker {
}
