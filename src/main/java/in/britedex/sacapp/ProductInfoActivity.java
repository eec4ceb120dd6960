package in.britedex.sacapp;

/**
 * The product screen: a product or share page, with the cart screen's layout, back button and
 * link routing.
 */
public class ProductInfoActivity extends CartActivity {
}
