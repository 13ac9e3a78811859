package com.melvimex.ggwin.net;

import d.b0;
import d.d0;

import f.b_2;
import f.y.a_2;
import f.y.o;

public interface GraphQlApi {
    @o("/APIV2/GraphQL")
    b_2<d0> postGraphQl(@a_2 b0 requestBody);

    @f.y.f_2("/")
    b_2<d0> get();
}
