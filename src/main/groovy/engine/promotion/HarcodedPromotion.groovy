/*
 * Base for promotions coded entirely; the constructor ignores its map.
 */
package engine.promotion

// Promoción definida en su totalidad en código
abstract class HarcodedPromotion extends PromotionBase{

    HarcodedPromotion(Map<String, String> map) {
    }
}
