# Run in each recipe's interpreter after PLATFORM is set and before the recipe's own code.
# A recipe binds ORDER_FUNCTION to a function that takes one order; it is called once for each
# order the recipe is applied to.
