/*
 * Lists typeface names as enum constants: Omnes in several weights with italic variants, plus rams
 * variants and roboto.
 */
package pt.beware.mysight;

/**
 * Names of the typefaces used by the app
 */
public enum TypeFaces {
    OmnesBlack,
    OmnesBlackItalic,
    OmnesBold,
    OmnesBoldItalic,
    OmnesExtraLight,
    OmnesExtraLightItalic,
    OmnesHairline,
    OmnesHairlineItalic,
    OmnesLight,
    OmnesLightItalic,
    OmnesMedium,
    OmnesMediumItalic,
    OmnesRegularItalic,
    OmnesSemibold,
    OmnesSemiboldItalic,
    OmnesThin,
    OmnesThinItalic,
    Omnes,
    rams_black,
    rams_bold,
    rams_lt,
    rams,
    roboto,
}
