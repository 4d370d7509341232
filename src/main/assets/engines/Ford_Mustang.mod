placeholder engine model Ford_Mustang
