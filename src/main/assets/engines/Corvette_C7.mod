placeholder engine model Corvette_C7
